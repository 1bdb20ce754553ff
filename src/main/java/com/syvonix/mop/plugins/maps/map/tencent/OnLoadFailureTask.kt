/*
 * Holds the Runnable that is posted after a polyline's arrow image fails to load. It reuses the
 * options and the line reference kept in the PolylineIconCallback, and puts in the bundled texture
 * instead.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import android.graphics.BitmapFactory
import com.syvonix.mop.plugins.maps.R
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

/** The UI-thread step after a polyline's arrow image failed to load. */
internal object OnLoadFailureTask {
    /** Gives the line the bundled footprint texture and puts it on the map in place of the old one. */
    class Impl(private val callback: PolylineIconCallback) : Runnable {
        override fun run() {
            callback.options.setFootPrintTexture(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        callback.fragment.resources, R.drawable.fin_mop_plugins_map_line_foot_print
                    )
                )
            )
            // replacePolyline removes the line that ref currently holds, so the untextured line
            // drawn at first does not remain on the map.
            callback.fragment.replacePolyline(callback.ref, callback.options)
        }
    }
}
