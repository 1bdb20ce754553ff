/*
 * Wraps a recentring on a stored user location as a no-argument function to be invoked later. The
 * move is immediate, with no animation, and the callback then gets null as its success result.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition

/**
 * Moves the Tencent map's camera to the user's last known location at the current zoom (level,
 * facing north), then reports success; run once the map is ready.
 */
internal class MoveToUserLocation(
    private val map: TencentMap,
    private val location: LatLng,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        // Tilt and bearing are set to 0, so a rotated or tilted view returns to a flat, north-up
        // one; only the zoom is carried over from the current camera.
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    TencentLatLng(location.latitude, location.longitude),
                    map.cameraPosition.zoom,
                    0F,
                    0F
                )
            )
        )
        callback.onSuccess(null)
    }
}
