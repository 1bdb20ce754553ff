/*
 * Wraps one camera move on a Tencent map as a no-argument function, so it can be stored and
 * invoked later. Invoking it reads the current camera, builds the new position, moves there
 * without animation and reports success with a null result.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition

/**
 * Moves the Tencent map's camera to the given coordinate, keeping zoom, tilt and bearing; a
 * missing latitude or longitude is kept from the current camera target. Reports success; run
 * once the map is ready.
 */
internal class MoveToCoordinate(
    private val map: TencentMap,
    private val longitude: Double?,
    private val latitude: Double?,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        // The current camera supplies zoom, tilt and bearing, and also fills in any missing
        // coordinate. For example, if only longitude 116.4 is given, the latitude stays that of
        // the current target.
        val camera = map.cameraPosition
        val target = camera.target
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    TencentLatLng(latitude ?: target.latitude, longitude ?: target.longitude),
                    camera.zoom,
                    camera.tilt,
                    camera.bearing
                )
            )
        )
        callback.onSuccess(null)
    }
}
