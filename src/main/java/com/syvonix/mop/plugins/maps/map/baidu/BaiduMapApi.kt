/*
 * Answers map queries and commands for a Baidu map by reading the map held by the given
 * BaiduMapFragment and reporting through an ICallback. Getters read the map status or projection
 * at call time and hand raw values to the inherited to...Json helpers. includePoints and
 * moveToLocation defer camera moves through the fragment's runAfterUpdate, and failures carry
 * apiName via apiFail.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.syvonix.mop.plugins.maps.util.display.DensityUtils

internal class BaiduMapApi(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: BaiduMapFragment,
    private val apiName: String?,
    callback: ICallback?
) : AbstractMapHandler() {

    override fun getActivity() = activity

    override fun getApiName(): String? = apiName

    /**
     * Reports the bottom-right corner of the map window, taken from the status's window rectangle.
     */
    override fun getNearRightPoint(callback: ICallback) {
        val map = mapFragment.baiduMap
        val win = map.mapStatus.winRound
        callback.onSuccess(toPointJson(Point(win.right, win.bottom)))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val map = mapFragment.baiduMap
        val bd = map.mapStatus.bound
        callback.onSuccess(
            toBoundsJson(
                bd.southwest.longitude,
                bd.southwest.latitude,
                bd.northeast.longitude,
                bd.northeast.latitude
            )
        )
    }

    /**
     * Reported zoom is one below Baidu's level, so a Baidu zoom of 15 is returned as 14.
     */
    override fun getZoom(callback: ICallback) {
        val map = mapFragment.baiduMap
        callback.onSuccess(toScaleJson((map.mapStatus.zoom - 1)))
    }

    override fun getTopLeftLocation(callback: ICallback) {
        val map = mapFragment.baiduMap
        val point = map.projection.fromScreenLocation(Point(0, 0))
        callback.onSuccess(toLatLngJson(point.longitude, point.latitude))
    }

    /**
     * Overlook is negated, so an overlook of -30 is reported as a tilt of 30.
     */
    override fun getTilt(callback: ICallback) {
        val map = mapFragment.baiduMap
        callback.onSuccess(toSkewJson(-map.mapStatus.overlook))
    }

    override fun getCenter(value: String?, callback: ICallback) {
        val map = mapFragment.baiduMap
        val center = map.mapStatus.target
        callback.onSuccess(toLatLngJson(center.longitude, center.latitude))
    }

    override fun getMapViewHost(): BaiduMapFragment = mapFragment

    override fun includePoints(
        points: List<com.syvonix.mop.plugins.maps.map.model.LatLng?>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list succeeds at once; otherwise the camera is fitted to the non-null points
        // after the fragment's next update.
        if (points.isNotEmpty()) {
            getMapViewHost().runAfterUpdate {
                val builder = LatLngBounds.Builder()
                points.forEach {
                    if (it != null) {
                        builder.include(com.baidu.mapapi.model.LatLng(it.latitude, it.longitude))
                    }
                }
                val bounds = builder.build()
                // Padding is read as top, right, bottom, left; without it each side gets 20 dp in
                // pixels.
                val p = padding ?: run {
                    val px = DensityUtils.dp2px(activity, 20)
                    arrayOf(px, px, px, px)
                }
                val map = mapFragment.baiduMap
                // Indices are reordered into left, top, right, bottom, so padding [10, 20, 30, 40]
                // gives left 40, top 10, right 20, bottom 30; the move animates over 400 ms.
                map.animateMapStatus(
                    MapStatusUpdateFactory.newLatLngBounds(
                        bounds,
                        p[3], p[0], p[1], p[2]
                    ),
                    400
                )
                // Success is reported once the animation starts, not when it ends.
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapFragment.baiduMap
        // Only when both coordinates are null does the move target the fragment's last known
        // location.
        if (longitude == null && latitude == null) {
            val location = getMapViewHost().lastLocation
            if (location == null) {
                // The message tells apart a location layer that is on but has no known location
                // from one that is off.
                val hint = if (map.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }
                callback.onFail(apiFail(apiName!!, hint))
            } else {
                getMapViewHost().runAfterUpdate(run = UserLocationTask(map, location, callback))
            }
        } else {
            getMapViewHost().runAfterUpdate(
                run = LatLngLocationTask(map, latitude, longitude, callback)
            )
        }
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        callback.onFail(apiFail(apiName!!, "unsupported"))
    }

    /**
     * If the location layer was off, it is turned on while the icon is cleared and replaced, then
     * turned off again, keeping the caller's on/off state.
     */
    override fun setLocationIcon(bitmap: Bitmap) {
        val map = mapFragment.baiduMap
        val oldLocationEnabled = map.isMyLocationEnabled
        if (!oldLocationEnabled) {
            map.isMyLocationEnabled = true
        }
        mapFragment.setLocationIcon(null)
        mapFragment.setLocationIcon(bitmap)
        if (!oldLocationEnabled) {
            map.isMyLocationEnabled = false
        }
    }

}
