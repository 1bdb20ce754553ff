/*
 * Wraps the Baidu map SDK as a BaseMapFragment for picking and showing locations. The factory
 * applies the stored privacy consent and coordinate type before it builds the fragment, and
 * onCreateView swaps a TextureMapView into the parent fragment. Once location is on, a
 * LocationClient pushes each fix to the map's location layer and to a caller's listener. Selection
 * markers follow a fixed rule: there is one current marker, and each earlier selection becomes a
 * history marker. Small listener classes turn Baidu map callbacks into plain lambdas.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import java.lang.reflect.Field
import java.util.LinkedList
import java.util.Locale

internal class BaiduMapFragment : SupportMapFragment(), BaseMapFragment<Marker> {
    companion object Factory {
        /**
         * Privacy flags are set before initialize runs. Each step is wrapped in runCatching, so a
         * failure is swallowed and a fragment is still returned. For example, CoordType.valueOf
         * throws on a name that is not an enum constant, and that only skips setting the
         * coordinate type.
         */
        fun newInstance(context: Context): BaiduMapFragment {
            val agreePrivacy = InitializerUtils.isMapPrivacyAgreed(context)
            val agreeLocation = InitializerUtils.isLocationPrivacyAgreed(context)
            runCatching { SDKInitializer.setAgreePrivacy(context, agreePrivacy) }
            runCatching { LocationClient.setAgreePrivacy(agreeLocation) }
            runCatching {
                SDKInitializer.initialize(context.applicationContext)
                val coordType = InitializerUtils.getCoordType(context)
                // The stored string must match a CoordType constant name exactly. The same value
                // is lowercased later for the LocationClientOption.
                SDKInitializer.setCoordType(CoordType.valueOf(coordType))
            }
            return BaiduMapFragment()
        }
    }

    /**
     * Null while location is off, or when the constructor in startLocation threw.
     * setLocationEnabled replaces it on each enabling call.
     */
    private var locationClient: LocationClient? = null
    /**
     * Called only for GPS, network and offline fixes, after the map's location data has been
     * updated.
     */
    private var locationListener: ((lat: Double, lng: Double) -> Unit)? = null
    /**
     * setSelectedMarker keeps this marker and historyMarkers apart. No history marker is left at
     * the newly selected position.
     */
    private var selectedMarker: Marker? = null
    private val historyMarkers = LinkedList<Marker>()
    private var suggestionSearch: SuggestionSearch? = null

    /**
     * Does not stop an earlier client itself, so callers must stop and clear it first, as
     * setLocationEnabled does. If construction throws, locationClient stays null and the apply
     * block is skipped, so nothing starts.
     */
    private fun startLocation() {
        try {
            locationClient = LocationClient(context)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("LocationBaiduMapFragment", e.toString())
        }
        locationClient?.apply {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    // A null location gives a null locType, which falls through to the failure
                    // log.
                    when (location?.locType) {
                        BDLocation.TypeGpsLocation,
                        BDLocation.TypeNetWorkLocation,
                        BDLocation.TypeOffLineLocation -> {
                            val data = MyLocationData.Builder()
                                .accuracy(location.radius)
                                .direction(location.direction)
                                .latitude(location.latitude)
                                .longitude(location.longitude)
                                .build()
                            baiduMap.setMyLocationData(data)
                            locationListener?.invoke(location.latitude, location.longitude)
                        }
                        else -> {
                            FLog.d(
                                "LocationBaiduMapFragment",
                                "located failure! baidu locType:${location?.locType}"
                            )
                        }
                    }
                }

                override fun onLocDiagnosticMessage(
                    locType: Int,
                    diagnosticType: Int,
                    diagnosticMessage: String?
                ) {
                    // Diagnostics are logged for every locType except network location.
                    if (locType != BDLocation.TypeNetWorkLocation) {
                        FLog.d(
                            "LocationBaiduMapFragment",
                            "located, baidu locType:$locType diagnosticType:$diagnosticType diagnosticMessage:$diagnosticMessage"
                        )
                    }
                }
            })
            val option = LocationClientOption()
            option.isOpenGps = true
            // Needs the fragment to be attached, because the non-null assertion on context throws
            // otherwise.
            val coordType = InitializerUtils.getCoordType(this@BaiduMapFragment.context!!)
                .lowercase(Locale.getDefault())
            option.setCoorType(coordType)
            // The scan span is in milliseconds, so the client asks for a new fix every two seconds
            // until it is stopped.
            option.setScanSpan(2000)
            option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
            option.setNeedDeviceDirect(true)
            setLocOption(option)
            start()
        }
    }

    /**
     * Turns the location layer on just long enough to apply the configuration, then turns it off
     * again if it started off. The caller's enabled state is kept.
     */
    override fun updateMyLocationStyle() {
        val isMyLocationEnabled = baiduMap.isMyLocationEnabled
        if (!isMyLocationEnabled) {
            baiduMap.isMyLocationEnabled = true
        }
        val resource =
            if (locationActivity.isSelectMode) R.drawable.fin_mop_plugins_map_base else R.drawable.fin_mop_plugins_map_location_marker
        val originBitmap = BitmapFactory.decodeResource(resources, resource)
        // Scales the icon to 85% with truncation. For example, a 100x60 bitmap becomes 85x51. The
        // decoded original is then recycled because only the scaled copy is used.
        val destWidth = (originBitmap.width * 0.85f).toInt()
        val destHeight = (originBitmap.height * 0.85f).toInt()
        val result =
            Bitmap.createScaledBitmap(originBitmap, destWidth, destHeight, true)
        originBitmap.recycle()

        // Arguments in order: no location mode, direction shown, the scaled icon, the
        // accuracy-circle fill color, and a stroke color of 0, which is fully transparent in ARGB.
        val locationConfig = MyLocationConfiguration(
            null, true,
            BitmapDescriptorFactory.fromBitmap(result),
            ContextCompat.getColor(
                requireContext(),
                R.color.fin_mop_plugins_color_location_radius_fill
            ),
            0
        )
        baiduMap.setMyLocationConfiguration(locationConfig)
        if (!isMyLocationEnabled) {
            baiduMap.isMyLocationEnabled = false
        }
    }

    fun getSuggestionSearch() = suggestionSearch

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Zoom buttons and rotation gestures are turned off, so the map stays north-up.
        val options = BaiduMapOptions().apply {
            zoomControlsEnabled(false)
            rotateGesturesEnabled(false)
        }
        val mapView = TextureMapView(context, options)
        // SupportMapFragment keeps its map view in a private field; point it at the texture view
        val field: Field? = javaClass.superclass!!.declaredFields.find { it.type == TextureMapView::class.java }
        field?.apply {
            isAccessible = true
            set(this@BaiduMapFragment, mapView)
            isAccessible = false
        }
        return mapView
    }

    /**
     * Stops and clears the location client and turns off the location layer, then destroys any
     * suggestion search.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setLocationEnabled(false)
        getSuggestionSearch()?.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        attachMapView()
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
    }

    /**
     * Only the bottom padding changes, which lifts the bottom-right logo by the given amount.
     */
    override fun setLogoMargin(value: Int) {
        baiduMap.setViewPadding(0, 0, 0, value)
    }

    /**
     * The cast throws if the fragment is hosted by any activity other than LocationActivity.
     */
    override val locationActivity: LocationActivity get() {
        return activity as LocationActivity
    }

    /**
     * Each enabling call stops any existing client, then builds and starts a new one.
     * Disabling stops only the current client and clears the reference.
     */
    override fun setLocationEnabled(value: Boolean) {
        if (value) {
            baiduMap.isMyLocationEnabled = true
            locationClient?.stop()
            locationClient = null
            startLocation()
        } else {
            locationClient?.stop()
            locationClient = null
            baiduMap.isMyLocationEnabled = false
        }
    }

    override fun setMyLocationChangeListener(listener: (lat: Double, lng: Double) -> Unit) {
        locationListener = listener
    }

    /**
     * isOnlyOne is true when the clicked marker's position exactly equals the selected marker or
     * any history marker. A marker from addMarker reports false unless it sits on one of those
     * positions. Returning true consumes the click.
     */
    override fun setMarkerClickListener(callback: (location: LatLng, isOnlyOne: Boolean) -> Unit) {
        baiduMap.setOnMarkerClickListener { marker ->
            val position = marker.position
            val isOnlyOne = (selectedMarker?.let {
                (it.position.latitude == position.latitude
                        && it.position.longitude == position.longitude)
            } == true)
                    || historyMarkers.any {
                (it.position.latitude == position.latitude
                        && it.position.longitude == position.longitude)
            }
            callback.invoke(LatLng(position.latitude, position.longitude), isOnlyOne)
            true
        }
    }

    /**
     * Returns null when there is no location data, or when either coordinate is exactly 0.0, which
     * is treated as no fix yet.
     */
    override fun getMyLocation(): LatLng? {
        val locationData = baiduMap.locationData
        locationData ?: run {
            FLog.e("LocationBaiduMapFragment", "getMyLocation:$locationData")
            return null
        }
        if (locationData.latitude == 0.0 || locationData.longitude == 0.0) {
            FLog.e("LocationBaiduMapFragment", "getMyLocation:$locationData")
            return null
        }
        return LatLng(locationData.latitude, locationData.longitude)
    }

    /**
     * A null lat or lng keeps the current target coordinate. A given scale is shifted by one, so
     * 15 becomes zoom 16, while a null scale keeps the current zoom. The move is animated.
     */
    override fun moveCamera(lat: Double?, lng: Double?, scale: Float?) {
        val mapStatus = baiduMap.mapStatus
        val target = mapStatus.target
        val builder = MapStatus.Builder()
            .target(
                com.baidu.mapapi.model.LatLng(
                    lat ?: target.latitude,
                    lng ?: target.longitude
                )
            )
            .zoom(if (scale == null) mapStatus.zoom else scale + 1)
        val update = MapStatusUpdateFactory.newMapStatus(builder.build())
        baiduMap.animateMapStatus(update)
    }

    override fun addMarker(lat: Double, lng: Double) {
        val me = BitmapFactory.decodeResource(
            resources,
            R.drawable.fin_mop_plugins_map_marker
        )
        val options = MarkerOptions()
            .position(com.baidu.mapapi.model.LatLng(lat, lng))
            .icon(BitmapDescriptorFactory.fromBitmap(me))
        // These markers go only into markers. clearMarkers does not remove them.
        markers.add(baiduMap.addOverlay(options) as Marker)
    }

    /**
     * Example: select A, then B. A's marker is replaced by a history marker and B becomes
     * selected. Select A again, and B moves to history, A's history marker is removed, and A
     * becomes selected. Reselecting the current position only redraws it with iconId and returns
     * early, so history is untouched.
     */
    override fun setSelectedMarker(lat: Double, lng: Double, iconId: Int) {
        val historyMarkerOptions = { position: com.baidu.mapapi.model.LatLng ->
            val otherView = BitmapFactory.decodeResource(
                resources, R.drawable.fin_mop_plugins_map_poi_history_item
            )
            MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(otherView))
                .anchor(0.5f, 0.5f)
        }

        val selectedMarkerOptions = { position: com.baidu.mapapi.model.LatLng, resId: Int ->
            val selectedView = BitmapFactory.decodeResource(resources, resId)
            val anchorY =
                if (resId == R.drawable.fin_mop_plugins_map_poi_history_item) 0.5f else 1f
            MarkerOptions()
                .position(position).icon(BitmapDescriptorFactory.fromBitmap(selectedView))
                .anchor(0.5f, anchorY)
        }

        // Matches by exact double equality and removes only the first match.
        val removeHistoryMarker = { lat: Double, lng: Double ->
            val findMarker = historyMarkers.find {
                (it.position.latitude == lat
                        && it.position.longitude == lng)
            }
            findMarker?.let { marker ->
                marker.remove()
                historyMarkers.remove(findMarker)
            }
        }

        selectedMarker?.apply {
            val position = this.position
            if (position.latitude == lat
                && position.longitude == lng
            ) {
                this.remove()
                val markerOptions = selectedMarkerOptions(com.baidu.mapapi.model.LatLng(lat, lng), iconId)
                selectedMarker = baiduMap.addOverlay(markerOptions) as Marker
                // The early return skips the history cleanup below, which is not needed because
                // this position was already the selected one.
                return
            } else {
                this.remove()
                val markerOptions = historyMarkerOptions(position)
                // The old selection is kept at its own position with the centered history icon.
                historyMarkers.add(baiduMap.addOverlay(markerOptions) as Marker)
            }
        }
        removeHistoryMarker(lat, lng)
        val otherSelectedMarkerOptions = selectedMarkerOptions(com.baidu.mapapi.model.LatLng(lat, lng), iconId)
        selectedMarker = baiduMap.addOverlay(otherSelectedMarkerOptions) as Marker
    }

    /**
     * Removes the selected marker and all history markers from the map and resets both. The
     * markers list is left as it is.
     */
    override fun clearMarkers() {
        historyMarkers.forEach {
            it.remove()
        }
        historyMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun setMapClickListener(callback: (lat: Double, lng: Double) -> Unit) {
        baiduMap.setOnMapClickListener(MapClickListener(callback))
    }

    override fun setMapTouchListener(callback: () -> Unit) {
        baiduMap.setOnMapTouchListener(MapTouchListener(callback))
    }

    fun setTrafficEnabled(value: Boolean) {
    }

    override fun setCameraChangeListener(listener: BaseMapFragment.CameraChangeCallback) {
        baiduMap.setOnMapStatusChangeListener(MapStatusChangeListener(listener))
    }

    /**
     * Lazily created and holds only the overlays added by addMarker.
     */
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }

    /**
     * Reports plain map clicks and POI clicks the same way, as latitude and longitude.
     */
    private class MapClickListener(
        private val callback: (lat: Double, lng: Double) -> Unit
    ) : BaiduMap.OnMapClickListener {
        override fun onMapClick(latLng: com.baidu.mapapi.model.LatLng) {
            callback.invoke(latLng.latitude, latLng.longitude)
        }

        override fun onMapPoiClick(mapPoi: MapPoi) {
            callback.invoke(mapPoi.position.latitude, mapPoi.position.longitude)
        }
    }

    private class MapTouchListener(
        private val callback: () -> Unit
    ) : BaiduMap.OnMapTouchListener {
        /**
         * Fires for every motion event on the map, not just the first touch.
         */
        override fun onTouch(event: MotionEvent) {
            callback.invoke()
        }
    }

    /**
     * Only the reason-less start callback and finish are forwarded. Finish reports the map's
     * center target at the end of the move.
     */
    private class MapStatusChangeListener(
        private val listener: BaseMapFragment.CameraChangeCallback
    ) : BaiduMap.OnMapStatusChangeListener {
        override fun onMapStatusChangeStart(mapStatus: MapStatus) {
            listener.onCameraChangeStart()
        }

        override fun onMapStatusChangeStart(mapStatus: MapStatus, reason: Int) {
        }

        override fun onMapStatusChange(mapStatus: MapStatus) {
        }

        override fun onMapStatusChangeFinish(mapStatus: MapStatus) {
            listener.onCameraChangeFinish(mapStatus.target.latitude, mapStatus.target.longitude)
        }
    }
}
