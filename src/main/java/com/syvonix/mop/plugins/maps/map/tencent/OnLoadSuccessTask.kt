/*
 * Holds the Runnable that textures a polyline with its loaded arrow bitmap and redraws the line
 * through the fragment.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import android.graphics.Bitmap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

/** The UI-thread step after a polyline's arrow image has loaded. */
internal object OnLoadSuccessTask {
    /** Gives the line the loaded image as its texture and puts it on the map in place of the old one. */
    class Impl(private val callback: PolylineIconCallback, private val bitmap: Bitmap) : Runnable {
        override fun run() {
            callback.options.setFootPrintTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
            // ref then points at the new line, so any later swap removes this one.
            callback.fragment.replacePolyline(callback.ref, callback.options)
        }
    }
}
