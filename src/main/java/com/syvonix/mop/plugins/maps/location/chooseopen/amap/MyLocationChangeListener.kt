/*
 * Converts the Tencent map's Android Location updates into plain coordinate pairs.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.location.Location
import com.tencent.tencentmap.mapsdk.maps.TencentMap

/** Hands the Tencent map's own positions to [listener] as latitude and longitude. */
internal class MyLocationChangeListener(
    private val listener: (Double, Double) -> Unit
) : TencentMap.OnMyLocationChangeListener {
    /**
     * Only latitude and longitude pass on; accuracy and the other fields are dropped.
     */
    override fun onMyLocationChange(location: Location) {
        listener.invoke(location.latitude, location.longitude)
    }
}
