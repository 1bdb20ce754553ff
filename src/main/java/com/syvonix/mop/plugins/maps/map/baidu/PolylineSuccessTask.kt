/*
 * Runs on the UI thread after an icon loads, building the polyline's textures from the stored
 * polyline, options and Baidu Polyline plus the loaded bitmap.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.graphics.Bitmap

internal class PolylineSuccessTask(
    private val iconCallback: PolylineIconCallback,
    private val bitmap: Bitmap
) : Runnable {
    override fun run() {
        iconCallback.run {
            fragment.buildTextures(
                polyline,
                options,
                ref.element as com.baidu.mapapi.map.Polyline,
                bitmap = bitmap
            )
        }
    }
}
