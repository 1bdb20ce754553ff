package com.syvonix.mop.plugins.maps.map

import android.graphics.Bitmap
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker

/**
 * Map operations a provider-specific handler implements; results and failures go back through the
 * ICallback passed to each call.
 */
interface MapApi {

    fun getCenter(coordType: String?, callback: ICallback)

    /**
     * With padding, index 0 is top, 1 right, 2 bottom, 3 left, as AMapApi reads it; padding and
     * callback may be omitted.
     */
    fun includePoints(points: MutableList<LatLng>, padding: Array<Int>? = null, callback: ICallback? = null)

    fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback)

    fun addMarkers(markers: MutableList<Marker>, clear: Boolean, callback: ICallback)

    fun setUiSettings(compass: Boolean, logo: Boolean, scale: Int, callback: ICallback)

    fun getTopLeftLocation(callback: ICallback)

    fun setCenterOffset(offset: Array<Double>, callback: ICallback)

    fun createMapView(activity: FinAppHomeActivity, containerWebView: String, callback: ICallback)

    fun moveCenter(longitude: Double, latitude: Double, duration: String, callback: ICallback)

    fun getRotation(callback: ICallback)

    fun addOverlayPoints(polygonId: Long?, points: MutableList<LatLng>, clear: Boolean, zIndex: Int, callback: ICallback)

    fun setLocationIcon(bitmap: Bitmap)

    fun removeOverlays(strokeId: Array<Long>, callback: ICallback)

    fun getTilt(callback: ICallback)

    fun getNearRightPoint(callback: ICallback)

    fun getZoom(callback: ICallback)

    fun getVisibleBounds(callback: ICallback)

    /**
     * The callback receives the outcome of adding a shape around center with the given radius and
     * zIndex.
     */
    fun addOverlay(shapeId: Long?, center: LatLng, closed: Boolean, radius: Double, type: Boolean, zIndex: Int, callback: ICallback)

}
