/*
 * Adapts Tencent camera events to the shared callback, passing the target's latitude and
 * longitude; onCameraChangeStart is never called from here.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition

/** Hands the Tencent map's camera moves (under way, finished) to [listener] with the camera's centre. */
internal class CameraChangeListener(
    private val listener: BaseMapFragment.CameraChangeCallback
) : TencentMap.OnCameraChangeListener {
    /**
     * Called repeatedly while the camera moves.
     */
    override fun onCameraChange(position: CameraPosition) {
        listener.onCameraChange(position.target.latitude, position.target.longitude)
    }

    /**
     * Fires once per finished move, with the final centre.
     */
    override fun onCameraChangeFinished(position: CameraPosition) {
        listener.onCameraChangeFinish(position.target.latitude, position.target.longitude)
    }
}
