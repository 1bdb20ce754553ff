/*
 * A map fragment built on the Tencent map SDK that implements BaseMapFragment for LocationActivity
 * and also acts as the map's own location source. When the map activates the source, a
 * TencentLocationManager is started; each usable fix reaching onLocationChanged is turned into an
 * android.location.Location and passed to the listener the map supplied, until deactivate stops
 * updates. Markers live in three places: markers holds plain pins from addMarker, selectedMarker
 * holds the one current pick, and poiMarkers holds history points that earlier picks are demoted
 * into. setSelectedMarker moves points between the last two, and the marker click listener reads
 * both to flag POI clicks. Every map call goes through the nullable map, so setters do nothing
 * until the map exists.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment.CameraChangeCallback
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.LocationSource
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import java.util.LinkedList

class DefaultMapFactory : SupportMapFragment(), BaseMapFragment<Marker>, LocationSource,
    TencentLocationListener {

    /**
     * The single marker drawn with the caller's icon; non-null means a point is currently chosen,
     * and each setSelectedMarker call replaces it.
     */
    private var selectedMarker: Marker? = null
    /**
     * Set by activate and cleared by deactivate; onLocationChanged forwards fixes only while this
     * is non-null.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null
    private var locationManager: TencentLocationManager? = null
    private var locationRequest: TencentLocationRequest? = null
    /**
     * History markers: when a different point is selected, the previous selection is redrawn here
     * with the history icon. Selecting one of these points again removes it from the list, and
     * clearMarkers empties it.
     */
    private val poiMarkers = LinkedList<Marker>()
    /**
     * Casts the host activity on every access, so it throws if the fragment is detached or hosted
     * by another activity type.
     */
    override val locationActivity: LocationActivity
        get() = activity as LocationActivity

    /**
     * Holds only markers created by addMarker; nothing in this class removes entries from it.
     */
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }

    // 实现 LocationSource 的 activate接口
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        locationListener = listener
        // Location requests therefore start only when the map activates this source, and stop in
        // deactivate.
        startLocationUpdates()
    }

    /**
     * Chooses the location icon by the activity's select mode and draws the accuracy circle with
     * the fill colour and no visible stroke; without a map it does nothing.
     */
    override fun updateMyLocationStyle() {
        map?.let {
            val bitmapDescriptor = MyLocationStyle()
            val resId = if (locationActivity.isSelectMode) {
                R.drawable.fin_mop_plugins_map_base
            } else {
                R.drawable.fin_mop_plugins_map_location_marker
            }
            bitmapDescriptor.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, resId)))
            bitmapDescriptor.myLocationType(1)
            bitmapDescriptor.strokeWidth(0)
            bitmapDescriptor.strokeColor(Color.TRANSPARENT)
            bitmapDescriptor.fillColor(ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill))
            it.setMyLocationStyle(bitmapDescriptor)
        }
    }

    private fun startLocationUpdates() {
        // The application context keeps the location manager from holding a reference to the
        // activity.
        val context = requireContext().applicationContext
        locationManager = TencentLocationManager(context).apply {
            coordinateType = 1
        }
        val request: TencentLocationRequest = TencentLocationRequest.create()
        // Requests a fix every 2000 ms; direction is allowed so onLocationChanged can fill in a
        // bearing.
        request.interval = 2000
        request.isAllowDirection = true
        locationRequest = request
        locationManager?.requestLocationUpdates(request, this)
    }

    // 实现 LocationSource 的 deactivate接口
    override fun deactivate() {
        locationListener = null
        // Updates are removed before the manager is dropped so this listener stops receiving
        // callbacks.
        locationManager?.removeUpdates(this)
        locationManager = null
        locationRequest = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Night is read from the current uiMode here and from the new configuration below, so the
        // map type follows theme changes without recreating the fragment.
        val nightMode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val configNight = nightMode == Configuration.UI_MODE_NIGHT_YES
        applyMapType(configNight)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val nightMode: Int = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val configNight = nightMode == Configuration.UI_MODE_NIGHT_YES
        applyMapType(configNight)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turns off the my-location layer once the view is gone.
        setLocationEnabled(false)
    }

    override fun setLogoMargin(margin: Int) {
        map?.uiSettings?.apply {
            // Builds the two-entry offset passed with position 1: entry 0 is 3dp in pixels plus
            // margin, entry 1 is 6dp in pixels.
            val topMargin = requireActivity().run {
                IntArray(2).apply {
                    this[0] = DensityUtils.dip2px(this@run, 3) + margin
                    this[1] = DensityUtils.dip2px(this@run, 6)
                }
            }
            setLogoPosition(1, topMargin)
        }
    }

    override fun setMarkerClickListener(listener: Function2<LatLng, Boolean, Unit>) {
        map?.apply {
            setOnMarkerClickListener(object : TencentMap.OnMarkerClickListener {
                // Returning true marks the click as handled by this listener.
                override fun onMarkerClick(marker: Marker): Boolean {
                    val nowMarkerPOI = marker.position
                    // A click counts as a POI click when it hits the selected marker or any
                    // history marker, compared by exact position. Markers added through addMarker
                    // report false.
                    val isPOIMarker =
                        if (selectedMarker?.position?.let { it.latitude == nowMarkerPOI.latitude && it.longitude == nowMarkerPOI.longitude } == true) {
                            true
                        } else {
                            poiMarkers.any {
                                it.position?.let {
                                    it.latitude == nowMarkerPOI.latitude && it.longitude == nowMarkerPOI.longitude
                                } ?: false
                            }
                        }
                    listener.invoke(LatLng(marker.position.latitude, marker.position.longitude), isPOIMarker)
                    return true
                }
            })
        }
    }

    override fun setMyLocationChangeListener(listener: Function2<Double, Double, Unit>) {
        map?.setOnMyLocationChangeListener(MyLocationChangeListener(listener))
    }

    /**
     * Only switches between the two map type values; it has no effect before the map exists.
     */
    fun applyMapType(night: Boolean) {
        if (night) {
            map?.mapType = 1013
        } else {
            map?.mapType = 1000
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachMapView()
        map?.run {
            // Rotation gestures are disabled; moveCamera still carries over the current bearing.
            uiSettings.isRotateGesturesEnabled = false
            // Registering this fragment routes the map's activate and deactivate calls to the
            // methods above.
            setLocationSource(this@DefaultMapFactory)
        }
    }

    override fun getMyLocation(): LatLng? {
        val myLocation = map?.myLocation
        // A latitude or longitude of exactly 0.0 is treated as no fix, so null is returned and the
        // raw value is logged.
        if (myLocation != null && myLocation.latitude != 0.0 && myLocation.longitude != 0.0) {
            return LatLng(myLocation.latitude, myLocation.longitude)
        } else {
            FLog.e("LocationTencentMapFragment", "getMyLocation:${myLocation}")
            return null
        }
    }


    override fun setLocationEnabled(enabled: Boolean) {
        map?.apply {
            isMyLocationEnabled = enabled
        }
    }

    override fun moveCamera(latitude: Double?, longitude: Double?, zoom: Float?) {
        // A null argument keeps the current camera value; for example moveCamera(null, null, 16f)
        // zooms to 16 around the current target, keeping tilt and bearing.
        map?.let { mapNow ->
            val nowCamera = mapNow.cameraPosition
            // The camera is read now but animated later on the view's queue; if the view is gone,
            // nothing moves.
            view?.post {
                map?.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            TencentLatLng(latitude ?: nowCamera.target.latitude, longitude ?: nowCamera.target.longitude),
                            zoom ?: nowCamera.zoom,
                            nowCamera.tilt,
                            nowCamera.bearing
                        )
                    )
                )
            }
        }
    }

    override fun addMarker(latitude: Double, longitude: Double) {
        map?.let { mapNow ->
            val decodeResource = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
            // Anchored at the bottom centre of the icon, so the icon's bottom edge sits on the
            // coordinate.
            val markerOptions = MarkerOptions(TencentLatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(decodeResource))
                .anchor(0.5f, 1f)
            map?.addMarker(markerOptions)?.run(markers::add)
        }
    }

    override fun setSelectedMarker(
        latitude: Double,
        longitude: Double,
        iconRes: Int
    ) {
        // Three cases: reselecting the current point redraws it with the new icon and leaves
        // history alone; selecting a new point demotes the old one into poiMarkers first; either
        // way a history marker at the new point is removed before the new selection is drawn.
        // Example: select A, then B leaves A as history; selecting A again removes history A,
        // demotes B, and selects A.
        map?.let { _ ->
            val poiMarker: (latLng: com.tencent.tencentmap.mapsdk.maps.model.LatLng) -> MarkerOptions = { latLng ->
                MarkerOptions(latLng).icon(
                    BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(
                            resources, R.drawable.fin_mop_plugins_map_poi_history_item
                        )
                    )
                ).anchor(0.5f, 0.5f)
            }
            val selectedIconMarker: (latLng: com.tencent.tencentmap.mapsdk.maps.model.LatLng, iconRes: Int) -> MarkerOptions =
                { latLng, iconRes ->
                    MarkerOptions(latLng).icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(resources, iconRes)
                        )
                    ).anchor(0.5f, if (iconRes == R.drawable.fin_mop_plugins_map_poi_history_item) 0.5f else 1f)
                }

            val removeIconClickMarker: () -> Unit = {
                if (poiMarkers.isNotEmpty()) {
                    // Positions are compared with exact double equality, and only the first
                    // matching history marker is removed.
                    poiMarkers.firstOrNull {
                        it.position.latitude == latitude && it.position.longitude == longitude
                    }?.let {
                        it.remove()
                        poiMarkers.remove(it)
                    }
                }
            }

            if (selectedMarker != null) {
                val selectedLatLng = selectedMarker!!.position
                if (selectedLatLng.latitude == latitude && selectedLatLng.longitude == longitude) {
                    // 表示之前的 Marker 点击过的 并且重置选中点
                    selectedMarker?.remove()
                    // 直接添加选中的 Marker
                    val tencentLatLng = TencentLatLng(latitude, longitude)
                    selectedMarker = map?.addMarker(selectedIconMarker(tencentLatLng, iconRes))
                    // Returning here skips the history cleanup, since a point that is already
                    // selected was never added to poiMarkers.
                    return
                } else {
                    // 先将之前的 Marker 点击过的点加入到 poiMarkers 中
                    selectedMarker?.remove()
                    map?.addMarker(poiMarker(selectedLatLng))?.let {
                        poiMarkers.add(it)
                    }
                }
            }
            // 移除与新选中点重合的 POI marker
            removeIconClickMarker.invoke()
            val tencentLatLng = TencentLatLng(latitude, longitude)
            selectedMarker = map!!.addMarker(selectedIconMarker(tencentLatLng, iconRes))

        }
    }

    /**
     * Only history markers and the selected marker are removed. Markers in markers, from
     * addMarker, stay on the map.
     */
    override fun clearMarkers() {
        poiMarkers.forEach { it.remove() }
        poiMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun setMapClickListener(listener: Function2<Double, Double, Unit>) {
        map?.setOnMapClickListener(MapClickListener(listener))
    }

    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {

    }

    override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
        // Errors, a null location, and fixes with a latitude or longitude of exactly 0.0 are only
        // logged and never reach the map.
        if (error == TencentLocation.ERROR_OK && location != null && location.latitude != 0.0 && location.longitude != 0.0) {
            val locationComment = Location(location.provider).apply {
                setLatitude(location.latitude)
                setLongitude(location.longitude)
                setAccuracy(location.accuracy)
                // A NaN direction means no heading, so the bearing stays unset.
                if (!location.direction.isNaN()) {
                    setBearing(location.direction.toFloat())
                }
            }
            locationListener?.onLocationChanged(locationComment)
        } else {
            FLog.d(
                "LocationTencentMapFragment",
                "located failure! tencent error:$error reason:$reason"
            )
        }
    }


    override fun setMapTouchListener(listener: Function0<Unit>) {
        map?.setTencentMapGestureListener(GestureListener(listener))
    }

    override fun setCameraChangeListener(listener: CameraChangeCallback) {
        map?.setOnCameraChangeListener(CameraChangeListener(listener))
    }

    companion object Factory {

        /**
         * Reads the stored consent flags and passes them to the map and location SDKs before
         * building the fragment. Any Throwable from either call is ignored, so a fragment is
         * always returned.
         */
        fun create(context: Context): DefaultMapFactory {
            val mapAgreed = InitializerUtils.isMapPrivacyAgreed(context)
            val locationAgreed = InitializerUtils.isLocationPrivacyAgreed(context)
            try {
                TencentMapInitializer.setAgreePrivacy(mapAgreed)
            } catch (ignore: Throwable) {
            }

            try {
                TencentLocationManager.setUserAgreePrivacy(locationAgreed)
            } catch (ignore: Throwable) {
            }

            return DefaultMapFactory()
        }
    }

}
