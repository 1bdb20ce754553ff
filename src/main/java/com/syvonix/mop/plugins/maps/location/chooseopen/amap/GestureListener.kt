/*
 * Turns touch-down events into a plain callback with no arguments.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.tencent.tencentmap.mapsdk.maps.TencentMapGestureListener

/** Tells [listener] of each touch going down on the Tencent map; the map's own handling goes on. */
internal class GestureListener(
    private val listener: () -> Unit
) : TencentMapGestureListener {
    /**
     * Returning false leaves the event unconsumed, so the map's own gesture handling still runs.
     */
    override fun onDown(x: Float, y: Float): Boolean {
        listener.invoke()
        return false
    }

    /**
     * Lifting the finger is ignored and left to the map.
     */
    override fun onUp(x: Float, y: Float): Boolean = false
}
