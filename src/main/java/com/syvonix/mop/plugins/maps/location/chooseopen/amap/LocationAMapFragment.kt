/*
 * Puts an AMap map behind the BaseMapFragment contract that the location choose/open screen uses,
 * turning AMap callbacks into plain latitude/longitude values for the screen's listeners. The
 * factory pushes the privacy flags into MapsInitializer and then builds the fragment with zoom
 * controls and rotate gestures turned off. Map type follows the system night mode when the
 * activity is created and again on every configuration change. Markers fall into two groups:
 * markers from addMarker stay in the markers list for the life of the fragment. setSelectedMarker
 * manages one selected marker and turns each earlier selection into a history marker, and
 * clearMarkers removes only these.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.SupportMapFragment
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.help.Inputtips
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import java.util.LinkedList

class LocationAMapFragment : SupportMapFragment(), BaseMapFragment<Marker> {

    companion object Factory {
        /**
         * The privacy flags must reach MapsInitializer before any map is built. Each update sits
         * in its own try block, so a failure in the first still lets the second run, and errors
         * from either are swallowed.
         */
        fun createFragment(context: Context): LocationAMapFragment {
            val (isShow, isContains, isAgree) =
                    InitializerUtils.getPrivacyFlags(context)
            try {
                MapsInitializer.updatePrivacyShow(context, isShow, isContains)
            } catch (ignored: Throwable) {
            }
            try {
                MapsInitializer.updatePrivacyAgree(context, isAgree)
            } catch (ignored: Throwable) {
            }
            return LocationAMapFragment().apply {
                // newInstance returns a plain SupportMapFragment, so only its arguments bundle is
                // copied onto this subclass instance so that the AMapOptions still apply.
                arguments = SupportMapFragment.newInstance(AMapOptions().apply {
                    this.zoomControlsEnabled(false)
                    this.rotateGesturesEnabled(false)
                }).arguments
            }
        }
    }

    /**
     * The cast throws ClassCastException if the fragment is hosted by any activity other than
     * LocationActivity.
     */
    override val locationActivity: LocationActivity
        get() = activity as LocationActivity

    private var inputTips: Inputtips? = null
    // Previously selected positions, shown with the history icon
    private val historyMarkers: LinkedList<Marker> = LinkedList()
    /**
     * Holds the current selection. When a selection at a different position replaces it,
     * setSelectedMarker turns it into a history marker.
     */
    private var selectedMarker: Marker? = null
    private var cache: HashMap<Any?, Any?>? = null

    /**
     * The icon depends on locationActivity.isSelectMode, so call this again after that mode
     * changes. The zero stroke width and zero stroke color draw no outline around the accuracy
     * circle, leaving only the fill color.
     */
    override fun updateMyLocationStyle() {
        val myLocationIcon: Int
        map.apply {
            myLocationStyle = MyLocationStyle().apply {
                // Sets the location update interval to 2000 milliseconds.
                interval(2000)
                myLocationIcon = if (locationActivity.isSelectMode) {
                    R.drawable.fin_mop_plugins_map_base
                } else {
                    R.drawable.fin_mop_plugins_map_location_marker
                }
                myLocationIcon(
                        BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(resources, myLocationIcon)
                        )
                )
                myLocationType(5)
                strokeWidth(0f)
                strokeColor(0)
                // context!! throws if the fragment is not attached when this runs.
                radiusFillColor(
                        ContextCompat.getColor(context!!, R.color.fin_mop_plugins_color_location_radius_fill)
                )
            }
        }
    }

    /**
     * Only addMarker adds to this list, and clearMarkers leaves it untouched.
     */
    override val markers: MutableList<Marker> by lazy { arrayListOf<Marker>() }

    fun getInputTips(): Inputtips? {
        return inputTips
    }


    override fun attachMapView() {
        super.attachMapView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the map is set to
        // night only when the system reports UI_MODE_NIGHT_YES.
        setNightMode(resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setNightMode(newConfig.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turning off my-location on teardown stops location updates from reaching the map after
        // the view is gone.
        setLocationEnabled(false)
        inputTips?.setInputtipsListener(null)
        clearCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachMapView()
    }

    override fun setLogoMargin(dp2px: Int) {
        // Adds a fixed 3 dp, converted to pixels for the current display, on top of the caller's
        // pixel margin.
        map.uiSettings.setLogoBottomMargin(dp2px + DensityUtils.dp2px(activity!!, 3))
    }

    override fun setThemeMode(nightMode: Boolean) {
        super.setThemeMode(nightMode)
    }

    override fun setMarkerClickListener(listener: (LatLng, Boolean) -> Unit) {
        // Returning true marks the click as consumed. Positions are compared with exact double
        // equality, so a marker only a tiny distance away does not count as mine.
        map.setOnMarkerClickListener { marker ->
            val position = marker.position
            val selected = selectedMarker
            // A tap counts as "mine" only if the marker sits exactly at the selected position or
            // at a history position; markers from addMarker give false.
            val isMine = (selected != null && selected.position.latitude == position.latitude &&
                    selected.position.longitude == position.longitude) ||
                    historyMarkers.any {
                        (it.position.latitude == position.latitude && it.position.longitude == position.longitude)
                    }
            listener(LatLng(position.latitude, position.longitude), isMine)
            return@setOnMarkerClickListener true
        }
    }

    override fun setLocationEnabled(enabled: Boolean) {
        map.isMyLocationEnabled = enabled
    }

    override fun setMyLocationChangeListener(listener: (Double, Double) -> Unit) {
        map.setOnMyLocationChangeListener { location ->
            listener(location.latitude, location.longitude)
        }
    }

    override fun setNightMode(nightMode: Boolean) {
        if (nightMode) {
            map.mapType = AMap.MAP_TYPE_NIGHT
        } else {
            map.mapType = AMap.MAP_TYPE_NORMAL
        }
    }

    /**
     * Any null argument keeps the current camera value, and tilt and bearing are always kept. For
     * example, moveCamera(null, null, 15f) animates to zoom 15 around the current target.
     */
    override fun moveCamera(lat: Double?, lng: Double?, zoom: Float?) {
        val cameraPosition = map.cameraPosition
        map.animateCamera(CameraUpdateFactory.newCameraPosition(com.amap.api.maps.model.CameraPosition(
                com.amap.api.maps.model.LatLng(
                        lat ?: cameraPosition.target.latitude,
                        lng ?: cameraPosition.target.longitude),
                zoom
                        ?: cameraPosition.zoom,
                cameraPosition.tilt,
                cameraPosition.bearing))
        )
    }


    override fun getMyLocation(): LatLng? {
        val location = map.myLocation
        // A coordinate of exactly 0.0 on either axis counts as having no fix. It is logged, and
        // the method returns null just as it does when the map has no location yet.
        if (location == null || location.latitude == 0.0 || location.longitude == 0.0) {
            FLog.e("LocationAMapFragment", "getMyLocation:$location")
            return null
        }
        return LatLng(location.latitude, location.longitude)
    }

    override fun addMarker(lat: Double, lng: Double) {
        // The icon is decoded from resources on every call, and each marker is kept in markers.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
        val markerOptions = MarkerOptions().position(com.amap.api.maps.model.LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))

        val marker = map.addMarker(markerOptions)
        markers.add(marker)
    }

    override fun setSelectedMarker(lat: Double, lng: Double, marker: Int) {
        // Builds options for a history marker, whose icon is centered on its position.
        val createIcon = { latLng: com.amap.api.maps.model.LatLng ->
            MarkerOptions().position(latLng).icon(
                    BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_poi_history_item)
                    )
            ).anchor(0.5f, 0.5f)
        }
        // A history icon is anchored at its center, and any other icon at its bottom center, so
        // the bottom of the image sits on the coordinate.
        val newSelectMarkerOptions = { latLng: com.amap.api.maps.model.LatLng, icon: Int ->
            MarkerOptions().position(latLng).icon(
                    BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(resources, icon)
                    )
            ).anchor(

                    0.5f, if (icon == R.drawable.fin_mop_plugins_map_poi_history_item) {
                0.5f
            } else {
                1.0f
            }
            )
        }
        // find stops at the first match, so this removes at most one history marker at the given
        // position, both from the map and from the list.
        val removeFromMarkerList = { templat: Double, templng: Double ->
            if (historyMarkers.isNotEmpty()) {
                historyMarkers.find {
                    (it.position.latitude == templat && it.position.longitude == templng)
                }?.apply {
                    remove()
                    historyMarkers.remove(this)
                }
            }
        }
        if (selectedMarker != null) {
            val position = selectedMarker!!.position
            // Choosing the same position again only redraws the selection with the given icon, and
            // leaves the history unchanged.
            if (position.latitude == lat && position.longitude == lng) {
                selectedMarker?.remove()
                selectedMarker = map.addMarker(newSelectMarkerOptions(com.amap.api.maps.model
                        .LatLng(lat, lng), marker))
                return
            } else {
                // The old selection is replaced by a history marker at its old position. For
                // example, selecting A and then B leaves a history marker at A.
                selectedMarker!!.remove()
                val historyMarker = map.addMarker(createIcon(position))
                historyMarkers.add(historyMarker)
            }
        }

        // Removes any history marker at the new position so it does not sit under the selection.
        // Selecting A again after B removes the history marker at A and adds one at B.
        removeFromMarkerList.invoke(lat, lng)
        selectedMarker = map.addMarker(newSelectMarkerOptions
        (com.amap.api.maps.model.LatLng(lat, lng), marker))
    }

    /**
     * Leaves the markers from addMarker on the map.
     */
    override fun clearMarkers() {
        historyMarkers.forEach {
            it.remove()
        }
        historyMarkers.clear()
        selectedMarker?.remove()
        // With the selection cleared, the next setSelectedMarker adds no history marker for the
        // old position.
        selectedMarker = null
    }

    override fun setMapClickListener(listener: (Double, Double) -> Unit) {
        map.setOnMapClickListener { latLng ->
            listener(latLng.latitude, latLng.longitude)
        }
    }

    override fun setMapTouchListener(listener: () -> Unit) {
        map.setOnMapTouchListener { _ ->
            listener()
        }
    }

    override fun setCameraChangeListener(listener: BaseMapFragment.CameraChangeCallback) {
        // Only the target of the camera is forwarded. Zoom, tilt and bearing never reach the
        // callback.
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition) {
                listener.onCameraChange(position.target.latitude, position.target.longitude)
            }

            override fun onCameraChangeFinish(position: CameraPosition) {
                listener.onCameraChangeFinish(position.target.latitude, position.target.longitude)
            }
        })
    }

    fun clearCache() {
        cache?.clear()
    }

}
