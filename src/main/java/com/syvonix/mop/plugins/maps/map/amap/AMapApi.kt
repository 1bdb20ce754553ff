/*
 * Carries out map operations on the AMap owned by an AMapFragment, reading or moving its camera
 * and projection. Getters answer at once through inherited JSON helpers such as toLatLngJson,
 * while camera moves are queued with the fragment's runAfterUpdate and report success from inside
 * that block. mapIdValue serves as the API name when a call fails.
 */
package com.syvonix.mop.plugins.maps.map.amap

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MyLocationStyle
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.ext.dpToPx

internal class AMapApi(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: AMapFragment,
    private val mapIdValue: String?,
    callback: ICallback?
) : AbstractMapHandler() {

    override fun getMapViewHost(): AMapFragment = mapFragment

    override fun getActivity(): FragmentActivity = activity

    /**
     * moveToLocation's failure path force-unwraps this, so mapIdValue must be non-null whenever
     * the user location is missing.
     */
    override fun getApiName(): String? = mapIdValue

    override fun getCenter(coordType: String?, callback: ICallback) {
        // Reports the camera target; toLatLngJson takes longitude before latitude.
        val aMap = getMapViewHost().map
        val cameraPosition = aMap.cameraPosition
        val centerPoint = cameraPosition.target
        val result = toLatLngJson(
            centerPoint.longitude,
            centerPoint.latitude
        )
        callback.onSuccess(result)
    }

    override fun includePoints(
        points: List<LatLng?>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list succeeds at once and leaves the camera where it is; null entries are
        // skipped.
        if (points.isNotEmpty()) {
            getMapViewHost().runAfterUpdate {
                val latLngBounds = LatLngBounds.Builder().let {
                    points.forEach { point ->
                        if (point != null) {
                            it.include(
                                com.amap.api.maps.model.LatLng(
                                    point.latitude,
                                    point.longitude
                                )
                            )
                        }
                    }
                    it.build()
                }
                // Padding is read as top, right, bottom, left, so it needs at least four entries;
                // by default each side is 20 dp in pixels.
                val paddingTemp = padding ?: let {
                    val commonPadding = activity.dpToPx(20)
                    arrayOf(
                        commonPadding,
                        commonPadding,
                        commonPadding,
                        commonPadding
                    )
                }
                // The 400 ms animation is started with no completion listener, so the callback
                // below fires as it begins, not when it ends.
                getMapViewHost().map.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                        latLngBounds,
                        paddingTemp[3],
                        paddingTemp[1],
                        paddingTemp[0],
                        paddingTemp[2]
                    ), 400, null
                )
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val aMap = getMapViewHost().map
        // With one coordinate given, the other comes from the current target, keeping zoom, tilt
        // and bearing: longitude 116.4 with a null latitude and a camera at (39.9, 120) moves to
        // (39.9, 116.4).
        if (longitude != null || latitude != null) {
            getMapViewHost().runAfterUpdate {
                val target = aMap.cameraPosition.target
                aMap.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            com.amap.api.maps.model.LatLng(
                                latitude ?: target.latitude,
                                longitude ?: target.longitude
                            ),
                            aMap.cameraPosition.zoom,
                            aMap.cameraPosition.tilt,
                            aMap.cameraPosition.bearing
                        )
                    )
                )
                callback.onSuccess(null)
            }
        } else {
            // With both null, the camera jumps to the last user location at the current zoom; the
            // error text depends on whether the my-location layer is on.
            val location = getMapViewHost().lastLocation
            if (location == null) {
                val errMsg =
                    if (aMap.isMyLocationEnabled) "failed to get user location" else "not show user location"
                callback.onFail(apiFail(getApiName()!!, errMsg))
            } else {
                getMapViewHost().runAfterUpdate {
                    aMap.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(
                                com.amap.api.maps.model.LatLng(
                                    location.latitude,
                                    location.longitude
                                ), aMap.cameraPosition.zoom
                            )
                        )
                    )
                    callback.onSuccess(null)
                }
            }
        }
    }

    override fun setLocationIcon(bitmap: Bitmap) {
        // The fragment's own style object is changed and assigned back so the map applies the new
        // icon.
        val locationStyle: MyLocationStyle = getMapViewHost().myLocationStyle
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        val aMap = getMapViewHost().map
        aMap.myLocationStyle = locationStyle
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        // Despite the names these hold the full map width and height in pixels, converted from the
        // dp style size, or 0 with no style.
        val halfWidth =
            activity.dpToPx(getMapViewHost().mapParams.style?.width ?: 0f)
        val halfHeight =
            activity.dpToPx(getMapViewHost().mapParams.style?.height ?: 0f)
        // Each fraction is clamped to 0.25..0.75 and needs two entries: at 600 px wide, offset 0.1
        // becomes 0.25, putting the centre at x = 150.
        val offsetX = offset[0].coerceAtLeast(0.25).coerceAtMost(0.75)
        val offsetY = offset[1].coerceAtLeast(0.25).coerceAtMost(0.75)
        val aMap = getMapViewHost().map
        aMap.setPointToCenter(
            (halfWidth * offsetX).toInt(),
            (halfHeight * offsetY).toInt()
        )
        // A second later the current target is moved to again so it sits at the new centre point,
        // and the camera is reported; the callback has already succeeded, and with no view this
        // step is skipped.
        getMapViewHost().view?.postDelayed({
            // centerOffset 变化后重新定位相机并上报相机位置
            aMap.cameraPosition.let {
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(it.target))
                getMapViewHost().reportCameraChange(it)
            }
        }, 1000)
        callback.onSuccess(null)
    }

    override fun getTopLeftLocation(callback: ICallback) {
        val aMap = getMapViewHost().map
        val project = aMap.projection
        // Screen pixel (0, 0) is the top-left corner of the map view.
        val latlng = project.fromScreenLocation(Point(0, 0))
        val latitude = latlng.latitude
        val longitude = latlng.longitude
        callback.onSuccess(toLatLngJson(longitude, latitude))
    }

    override fun getNearRightPoint(callback: ICallback) {
        val aMap = getMapViewHost().map
        // nearRight is the visible region's bottom-right corner, projected back to screen pixels.
        val iPoint = aMap.projection.toScreenLocation(aMap.projection.visibleRegion.nearRight)
        callback.onSuccess(toPointJson(iPoint))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val aMap = getMapViewHost().map
        val visibleRegion = aMap.projection.visibleRegion
        val bounds = visibleRegion.latLngBounds
        // Southwest gives the left and bottom edges, northeast the right and top.
        val left = bounds.southwest.longitude
        val bottom = bounds.southwest.latitude
        val right = bounds.northeast.longitude
        val top = bounds.northeast.latitude
        val json = toBoundsJson(left, bottom, right, top)
        callback.onSuccess(json)
    }

    override fun getZoom(callback: ICallback) {
        val aMap = getMapViewHost().map
        // The camera zoom level is reported as the scale.
        val scale = aMap.cameraPosition.zoom
        callback.onSuccess(toScaleJson(scale))
    }

    override fun getTilt(callback: ICallback) {
        val aMap = getMapViewHost().map
        // The camera tilt is reported as the skew.
        val tilt = aMap.cameraPosition.tilt
        callback.onSuccess(toSkewJson(tilt))
    }
}
