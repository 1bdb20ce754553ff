/*
 * After an icon load fails, builds the polyline's textures on the UI thread without a bitmap.
 */
package com.syvonix.mop.plugins.maps.map.baidu

internal class PolylineFailureTask(private val iconCallback: PolylineIconCallback) : Runnable {
    override fun run() {
        iconCallback.run {
            fragment.buildTextures(polyline, options, ref.element as com.baidu.mapapi.map.Polyline)
        }
    }
}
