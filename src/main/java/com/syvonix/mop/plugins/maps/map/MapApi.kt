/*
 * The operations one map implementation must carry out, most of which report their result through
 * an ICallback rather than a return value, so a caller passes a callback and waits for onSuccess
 * or onFail. Coordinates come in as the package's own LatLng model, and each implementation turns
 * them into its map library's types.
 */
package com.syvonix.mop.plugins.maps.map

import android.graphics.Bitmap
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker

interface MapApi {

    fun getCenter(coordType: String?, callback: ICallback)

    /**
     * Both padding and callback default to null, so a caller may pass only the points; a null
     * padding leaves the margin to the implementation.
     */
    fun includePoints(points: List<LatLng?>, padding: Array<Int>? = null, callback: ICallback? = null)

    fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback)

    fun addMarkers(markers: List<Marker>, clear: Boolean, callback: ICallback)

    fun setUiSettings(compass: Boolean, logo: Boolean, scale: Int, callback: ICallback)

    fun getTopLeftLocation(callback: ICallback)

    fun setCenterOffset(offset: Array<Double>, callback: ICallback)

    fun createMapView(activity: FinAppHomeActivity, containerWebView: String, callback: ICallback)

    fun moveCenter(longitude: Double, latitude: Double, duration: String, callback: ICallback)

    fun getRotation(callback: ICallback)

    fun addOverlayPoints(polygonId: Long?, points: List<LatLng>, clear: Boolean, zIndex: Int, callback: ICallback)

    /**
     * The only operation here with no callback, so a caller gets no word of success or failure.
     */
    fun setLocationIcon(bitmap: Bitmap)

    fun removeOverlays(strokeId: Array<Long?>, callback: ICallback)

    fun getTilt(callback: ICallback)

    fun getNearRightPoint(callback: ICallback)

    fun getZoom(callback: ICallback)

    fun getVisibleBounds(callback: ICallback)

    /**
     * Moves the marker [markerId] to [destination] over [duration] ms, turning it (towards the
     * destination when [autoRotate], else to [rotate]); the callback hears when it arrives.
     */
    fun addOverlay(markerId: Long?, destination: LatLng, autoRotate: Boolean, rotate: Double, moveWithRotate: Boolean, duration: Int, callback: ICallback)

}
