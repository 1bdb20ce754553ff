/*
 * Answers map queries and camera commands for the Tencent map SDK on behalf of AbstractMapHandler.
 * Each query takes the map from the hosted fragment, reads its camera, projection or visible
 * region, and passes JSON built by the toXxxJson helpers to the callback. Camera moves are handed
 * to the fragment's runAfterUpdate instead of being applied at once, and their callbacks are
 * answered inside that queued work.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds

internal class TencentMapApi(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: TencentMapFragment,
    private val apiName: String?,
    callback: ICallback?
) : AbstractMapHandler() {
    /**
     * Turns the geographic near-right corner of the visible region into a screen pixel, so the
     * result is in pixels, not degrees.
     */
    override fun getNearRightPoint(callback: ICallback) {
        val map = (getMapViewHost() as SupportMapFragment).map
        val position: Point =
            map.projection.toScreenLocation(map.projection.visibleRegion.nearRight)

        callback.onSuccess(toPointJson(position))
    }

    /**
     * Both corners are passed longitude first, south-west then north-east.
     */
    override fun getVisibleBounds(callback: ICallback) {
        val map = (getMapViewHost() as SupportMapFragment).map
        val bounds: LatLngBounds = map.projection.visibleRegion.latLngBounds
        val sw = bounds.southwest
        val ne = bounds.northeast
        callback.onSuccess(
            toBoundsJson(
                sw.longitude,
                sw.latitude,
                ne.longitude,
                ne.latitude
            )
        )
    }

    override fun getZoom(callback: ICallback) {
        val map = (getMapViewHost() as SupportMapFragment).map
        callback.onSuccess(toScaleJson(map.cameraPosition.zoom))
    }

    /**
     * Pixel (0, 0) is the view's top-left corner, and it is projected back to a coordinate.
     */
    override fun getTopLeftLocation(callback: ICallback) {
        val map = (getMapViewHost() as SupportMapFragment).map
        val latLng = map.projection.fromScreenLocation(Point(0, 0))

        callback.onSuccess(
            toLatLngJson(latLng.longitude, latLng.latitude)
        )
    }

    override fun getTilt(callback: ICallback) {
        val map = (getMapViewHost() as SupportMapFragment).map
        callback.onSuccess(
            toSkewJson(map.cameraPosition.tilt)
        )
    }

    protected override fun getApiName(): String? = apiName

    protected override fun getActivity(): FragmentActivity = activity

    protected override fun getMapViewHost(): TencentMapFragment = mapFragment

    /**
     * The type argument is ignored, and the centre is always the camera target.
     */
    override fun getCenter(
        type: String?,
        callback: ICallback
    ) {
        val map = (getMapViewHost() as SupportMapFragment).map
        val latLng = map.cameraPosition.target
        callback.onSuccess(
            toLatLngJson(latLng.longitude, latLng.latitude)
        )
    }

    /**
     * Fits the camera to the non-null points with a 400 ms animation. Padding is read as top,
     * right, bottom, left and passed on as left, right, top, bottom, so a supplied array needs at
     * least four entries.
     */
    override fun includePoints(
        points: List<LatLng?>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list reports success at once and leaves the camera alone.
        if (points.isNotEmpty()) {
            getMapViewHost().runAfterUpdate {
                val latLngBoundBuilder = LatLngBounds.Builder()
                for (point in points) {
                    point ?: continue
                    latLngBoundBuilder.include(TencentLatLng(point.latitude, point.longitude))
                }
                val builder = latLngBoundBuilder.build()

                // Without a padding array, 20 dp converted by dp2px is used on every side.
                val pad = padding ?: DensityUtils.dp2px(activity, 20).let { px ->
                    arrayOf(px, px, px, px)
                }

                (getMapViewHost() as SupportMapFragment).map.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                        builder,
                        pad[3],
                        pad[1],
                        pad[0],
                        pad[2]
                    ),
                    400, null
                )
                // Success is sent once the animation has started, and with a null animation
                // callback its end is not awaited.
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = (getMapViewHost() as SupportMapFragment).map
        // The user location is used only when both coordinates are null. A call with just one null
        // coordinate still goes to MoveToCoordinate.
        if (latitude == null && longitude == null) {
            val userLatLng = getMapViewHost().getUserLocation()
            if (userLatLng == null) {
                // The message tells apart a location layer that is on but gave no position from
                // one that is switched off.
                val msg = if (map.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }
                // getApiName() must be non-null here, or the !! throws.
                callback.onFail(apiFail(getApiName()!!, msg))
            } else {
                getMapViewHost().runAfterUpdate(run = MoveToUserLocation(
                    map,
                    userLatLng,
                    callback
                )
                )
            }
        } else {
            getMapViewHost().runAfterUpdate(
                run = MoveToCoordinate(
                    map,
                    longitude,
                    latitude,
                    callback
                )
            )
        }
    }

    /**
     * After the base handling, centerOffset[0] and centerOffset[1] are narrowed to Float and set
     * as the camera centre proportion, so the array needs at least two values.
     */
    override fun setCenterOffset(centerOffset: Array<Double>, callback: ICallback) {
        super.setCenterOffset(centerOffset, callback)
        val map = (getMapViewHost() as SupportMapFragment).map
        map.setCameraCenterProportion(centerOffset[0].toFloat(), centerOffset[1].toFloat())
        callback.onSuccess(null)
    }

    /**
     * Changes the icon on the fragment's location style object, then applies that style to the
     * map. No callback is involved.
     */
    override fun setLocationIcon(icon: Bitmap) {
        val myLocationStyle = getMapViewHost().getLocationStyle()
        myLocationStyle.icon(BitmapDescriptorFactory.fromBitmap(icon))
        (getMapViewHost() as SupportMapFragment).map.setMyLocationStyle(myLocationStyle)
    }

}
