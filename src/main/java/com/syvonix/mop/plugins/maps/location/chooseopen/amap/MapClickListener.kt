/*
 * Unwraps the Tencent LatLng so callers need no Tencent types.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.LatLng

/** Hands a tap on the Tencent map to [listener] as latitude and longitude. */
internal class MapClickListener(
    private val listener: (Double, Double) -> Unit
) : TencentMap.OnMapClickListener {
    /**
     * Latitude first, then longitude, as the listener's parameters expect.
     */
    override fun onMapClick(latLng: LatLng) {
        listener.invoke(latLng.latitude, latLng.longitude)
    }
}
