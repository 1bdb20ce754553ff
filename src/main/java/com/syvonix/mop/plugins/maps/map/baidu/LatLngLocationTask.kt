/*
 * Runnable that recentres the Baidu map on a coordinate the page gave, filling any missing half
 * from the map's current centre.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * Centres the Baidu map on the given coordinate, keeping the zoom; a missing latitude or
 * longitude is kept from the current centre. Reports success; run once the map is ready.
 */
internal class LatLngLocationTask(
    private val map: BaiduMap,
    private val latitude: Double?,
    private val longitude: Double?,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        // The current status is read at run time, not when the task is built, so the kept half is
        // taken from where the map is when the task finally runs.
        val status = map.mapStatus
        val target = status.target
        map.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder(status)
                    .target(com.baidu.mapapi.model.LatLng(latitude ?: target.latitude, longitude ?: target.longitude))
                    .build()
            )
        )
        // Success is reported right after the status is set, without waiting for the map to finish
        // moving.
        callback.onSuccess(null)
    }
}
