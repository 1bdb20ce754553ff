/*
 * Runnable that moves the Baidu map to a location already known to the caller and answers the
 * callback.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng

/**
 * Centres the Baidu map on the user's last known location, keeping the zoom, then reports
 * success; run once the map is ready.
 */
internal class UserLocationTask(
    private val map: BaiduMap,
    private val location: LatLng,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        // The builder starts from a copy of the current status, so zoom, rotation and overlook
        // stay as they are and only the target changes.
        map.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder(map.mapStatus)
                    .target(com.baidu.mapapi.model.LatLng(location.latitude, location.longitude))
                    .build()
            )
        )
        // Reported as soon as the status is set, not when the map has settled.
        callback.onSuccess(null)
    }
}
