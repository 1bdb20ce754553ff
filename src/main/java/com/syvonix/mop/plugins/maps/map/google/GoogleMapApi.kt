/*
 * Answers map queries and camera commands for a Google Maps view held by a GoogleMapFragment, as
 * the Google-backed AbstractMapHandler. Query methods read the current projection or camera
 * position of mapFragment.map synchronously and pass the converted value to the callback through
 * helpers such as toLatLngJson and toBoundsJson. Camera moves are handed to
 * mapFragment.runAfterUpdate instead of being applied at once. Failures are reported through
 * apiFail with the name given at construction, so getApiName must be non-null on those paths or
 * the !! throws.
 */
package com.syvonix.mop.plugins.maps.map.google

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.AbstractMapHandler
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class GoogleMapApi(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: GoogleMapFragment,
    private val name: String?,
    callback: ICallback?
) : AbstractMapHandler() {

    override fun getNearRightPoint(callback: ICallback) {
        val map = mapFragment.map
        // The near-right corner of the visible region is converted from geographic coordinates to
        // screen pixels, so the callback receives a screen point, not a LatLng.
        val projection = map.projection
        val screenLocation =
            projection.toScreenLocation(map.projection.visibleRegion.nearRight)
        callback.onSuccess(toPointJson(screenLocation))
    }

    override fun getVisibleBounds(callback: ICallback) {
        val projection = mapFragment.map.projection
        val bounds = projection.visibleRegion.latLngBounds
        val southwest = bounds.southwest
        val northeast = bounds.northeast
        callback.onSuccess(
            toBoundsJson(
                southwest.longitude,
                southwest.latitude,
                northeast.longitude,
                northeast.latitude
            )
        )
    }

    override fun getZoom(callback: ICallback) {
        val cameraPosition = mapFragment.map.cameraPosition
        callback.onSuccess(toScaleJson(cameraPosition.zoom))
    }

    override fun getTopLeftLocation(callback: ICallback) {
        // Screen pixel (0,0) is the top-left corner of the map view, projected back to a
        // geographic position.
        val latLng = mapFragment.map.projection.fromScreenLocation(Point(0, 0))
        callback.onSuccess(toLatLngJson(latLng.longitude, latLng.latitude))
    }

    override fun getTilt(callback: ICallback) {
        val cameraPosition = mapFragment.map.cameraPosition
        callback.onSuccess(toSkewJson(cameraPosition.tilt))
    }

    override fun getActivity(): FragmentActivity {
        return activity
    }

    override fun getMapViewHost(): GoogleMapFragment {
        return mapFragment
    }

    override fun setLocationIcon(bitmap: Bitmap) {

    }

    override fun getApiName(): String? {
        return name
    }

    override fun getCenter(apiName: String?, callback: ICallback) {
        val cameraPosition = getMapViewHost().map.cameraPosition
        callback.onSuccess(toLatLngJson(cameraPosition.target.longitude, cameraPosition.target.latitude))
    }

    override fun includePoints(
        points: List<com.syvonix.mop.plugins.maps.map.model.LatLng?>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list, or one that holds only nulls, succeeds at once without moving the camera.
        // Null entries inside a mixed list are skipped when the bounds are built.
        if (points.any { it != null }) {
            mapFragment.runAfterUpdate {
                val boundsBuilder = LatLngBounds.Builder()
                for (point in points) {
                    point ?: continue
                    boundsBuilder.include(LatLng(point.latitude, point.longitude))
                }

                val bounds = boundsBuilder.build()
                // Without an explicit padding, 20dp is used on every side
                val mPadding = padding ?: DensityUtils.dpToPx(activity, 20).let { arrayOf(it, it, it, it) }
                // Only the first padding element is used, and newLatLngBounds applies it to all
                // four sides, so padding [10, 20, 30, 40] pads every side by 10 pixels. The camera
                // then animates over 400 ms, and success is reported without waiting for the
                // animation to finish.
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mPadding[0])
                getMapViewHost().map.animateCamera(cameraUpdate, 400, null)
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapFragment.map
        // The call falls back to the user's position only when both coordinates are null. If just
        // one is null, both values still go to CoordinateLocationTask.
        if (longitude == null && latitude == null) {
            val currentPosition = mapFragment.getCurrentPosition()
            if (currentPosition == null) {
                // The message separates a location layer that is on but has no fix from one that
                // is not enabled.
                val failMsg = if (map.isMyLocationEnabled) "failed to get user location" else "not show user location"
                callback.onFail(apiFail(getApiName()!!, failMsg))
            } else {
                mapFragment.runAfterUpdate(run = UserLocationTask(map, currentPosition, callback))
            }
        } else {
            mapFragment.runAfterUpdate(run = CoordinateLocationTask(map, latitude, longitude, callback))
        }
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        // Center offsets are not supported here and always fail through the callback.
        callback.onFail(apiFail(getApiName()!!, "unsupported"))
    }

    override fun createMapView(activity: FinAppHomeActivity, iconPath: String, callback: ICallback) {
        // Creating a map view is not supported here and always fails through the callback.
        callback.onFail(apiFail(getApiName()!!, "unsupported"))
    }

}
