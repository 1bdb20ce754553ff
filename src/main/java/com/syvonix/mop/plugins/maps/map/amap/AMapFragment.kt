/*
 * Hosts an AMap texture map as a fragment and implements MapController by turning MapParams into
 * camera options, UI settings and overlays, and by reporting map events through MapEventLogger.
 * The create factory sets the SDK privacy flags, builds the camera and gesture options, and stores
 * them with the params in the fragment arguments. onViewCreated then applies the settings, draws
 * the initial overlays and registers the listeners. The markers, polylines, circles and polygons
 * lists hold every overlay this class adds, so a clearing update can remove them. clusterManager
 * is lateinit: initClusterListeners must run before markers are updated or the camera settles.
 */
package com.syvonix.mop.plugins.maps.map.amap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureSupportMapFragment
import com.amap.api.maps.model.AMapPara
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.amap.extensions.overlay.OverlayLevelHelper
import com.syvonix.mop.plugins.maps.map.cluster.AMapClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventLogger
import com.syvonix.mop.plugins.maps.map.marker.MarkerIconHelper
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils.findModelMarker as findMarker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils.getPrivacyFlags
import com.syvonix.mop.plugins.maps.map.util.normalizeBearing
import com.syvonix.mop.plugins.maps.map.navigation.ColorUtils.parseColor
import com.syvonix.mop.plugins.maps.map.model.Marker as MapMarker

/**
 * Holds the shared fragment state (overlay lists, last location, load flag) that the MapController
 * update methods read and write, and owns the cluster manager once initClusterListeners has run.
 */
internal class AMapFragment : TextureSupportMapFragment(), MapController {
    companion object {
        private const val TAG = "AMapFragment"
        private const val ARG_PARAMS = "params"

        /**
         * The privacy calls come before the fragment and its map are built, and any Throwable they
         * raise is swallowed so creation still goes on. A TextureSupportMapFragment is created
         * only to obtain an arguments Bundle that already holds the AMapOptions. The params are
         * added to that Bundle, and the Bundle is handed to the AMapFragment that is returned.
         * That instance is a different object from the one whose Bundle was used.
         */
        fun create(context: Context, params: MapParams): AMapFragment {
            val (showPrivacy, showPrivacyPopup, agreePrivacy) = getPrivacyFlags(context)
            try {
                MapsInitializer.updatePrivacyShow(context, showPrivacy, showPrivacyPopup)
            } catch (th: Throwable) {
            }

            try {
                MapsInitializer.updatePrivacyAgree(context, agreePrivacy)
            } catch (th: Throwable) {
            }

            // buildOptions reads only its params argument, so calling it on the new, not yet
            // attached instance is fine.
            val fragment = AMapFragment()
            val options = fragment.buildOptions(params)
            // newInstance(options) is used for its arguments alone; the Bundle it fills is
            // asserted non-null on the next line.
            val mapFragment = TextureSupportMapFragment.newInstance(options)
            val arguments = mapFragment.arguments!!
            arguments.putParcelable(ARG_PARAMS, params)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Read once from the arguments that create() stored; it throws if the fragment was built some
     * other way without ARG_PARAMS.
     */
    override val mapParams: MapParams by lazy {
        arguments!!.getParcelable<MapParams>(ARG_PARAMS)!!
    }

    override val finAppHomeActivity: FinAppHomeActivity by lazy {
        activity as FinAppHomeActivity
    }

    /**
     * Built on first access and needs an attached activity, because activity!! throws before
     * attach or after detach.
     */
    override val mapContext: AMapApi by lazy {
        AMapApi(activity!!, mapParams.mapId, this, null, null)
    }

    /**
     * Tracks only the plain markers added by addMarker; markers that join a cluster live in the
     * cluster manager's marker collection instead.
     */
    override val markers: MutableList<Marker> by lazy {
        mutableListOf<Marker>()
    }

    override val polylines: MutableList<com.amap.api.maps.model.Polyline> by lazy {
        mutableListOf<com.amap.api.maps.model.Polyline>()
    }

    override val circles: MutableList<com.amap.api.maps.model.Circle> by lazy {
        mutableListOf<com.amap.api.maps.model.Circle>()
    }

    override val polygons: MutableList<com.amap.api.maps.model.Polygon> by lazy {
        mutableListOf<com.amap.api.maps.model.Polygon>()
    }

    /**
     * Kept as a Lazy object, not only a delegate, so releaseResources can ask isInitialized() and
     * avoid creating a Handler just to clear it.
     */
    private val handlerLazy = lazy {
        Handler()
    }

    override val handler: Handler by handlerLazy

    /**
     * Assigned in initClusterListeners; updateMarkers, updateCustomCallouts and the camera-finish
     * listener read it directly and throw if it is still unset.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>

    /**
     * The style is built once and reused each time location is turned on. It needs both context
     * and activity, so it must first be read while the fragment is attached.
     */
    private val myLocationStyleLazy = lazy {
        val myLocationStyle = MyLocationStyle()
        // Per the AMap MyLocationStyle API the interval is in milliseconds, so location updates
        // are requested every 2000 ms.
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationType(5)
        myLocationStyle.strokeWidth(0F)
        myLocationStyle.strokeColor(Color.TRANSPARENT)
        myLocationStyle.radiusFillColor(ContextCompat.getColor(context!!, R.color.fin_mop_plugins_color_location_radius_fill))
        myLocationStyle.myLocationIcon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    activity!!.resources,
                    R.drawable.fin_mop_plugins_map_location_marker
                )
            )
        )
        myLocationStyle
    }

    val myLocationStyle: MyLocationStyle by myLocationStyleLazy

    /**
     * Set only by the my-location listener while location is enabled, and reset to null when it is
     * turned off.
     */
    override var lastLocation: LatLng? = null

    /**
     * Read by the cluster click listener: when true, tapping a cluster zooms the camera to fit
     * that cluster's items.
     */
    override var spiderfyEnabled: Boolean = true

    override var calloutParams: List<CustomCalloutCoverParams>? = null

    /**
     * Becomes true only in the map-loaded callback, which is also where the initial markers are
     * drawn.
     */
    override var mapLoaded: Boolean = false

    override var pendingItems: List<MapController.CustomItem>? = null

    override var timestamp: Long = 0L

    var mapReady: Boolean = false

    /**
     * super.onDestroy runs first; the pending handler messages and the cluster manager are then
     * released through releaseResources.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    /**
     * Turning location off here also clears lastLocation and removes the location listener while
     * the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setLocationEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setLogoPosition()
        applyMapSettings()
    }

    /**
     * Both guards exist because reading handler would create it through the lazy delegate, and
     * reading an unset lateinit clusterManager would throw.
     */
    override fun releaseResources() {
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }

        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }

        super.releaseResources()
    }

    /**
     * A value under mapParams.setting takes precedence over the top-level mapParams field of the
     * same name, which in turn takes precedence over the default. Circles, polygons and polylines
     * are drawn at once. Markers wait for the map-loaded callback.
     */
    override fun applyMapSettings() {
        super.applyMapSettings()

        val map = map

        // Clamped into 3..20 with a default of 3; for example minScale 1 becomes 3 and minScale 25
        // becomes 20. maxScale below uses the same range with a default of 20.
        val minScale = (mapParams.minScale ?: 3F).coerceAtLeast(3F).coerceAtMost(20F)
        map.minZoomLevel = minScale

        val maxScale = (mapParams.maxScale ?: 20F).coerceAtLeast(3F).coerceAtMost(20F)
        map.maxZoomLevel = maxScale

        val enableTraffic = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.isTrafficEnabled = enableTraffic

        val enableBuilding = mapParams.enableBuilding ?: true
        map.showBuildings(enableBuilding)

        val enableCompass = mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
        map.uiSettings.isCompassEnabled = enableCompass

        val enableScale = mapParams.setting?.showScale ?: mapParams.showScale ?: false
        map.uiSettings.isScaleControlsEnabled = enableScale

        val showLocation = mapParams.setting?.showLocation ?: mapParams.showLocation ?: false
        setLocationEnabled(showLocation)

        // Each initial overlay list is applied with isClearOld = true, so anything already tracked
        // in the matching list is removed first.
        mapParams.circles?.let { updateCircles(it, true) }

        mapParams.polygons?.let { updatePolygons(it, true) }

        mapParams.polyline?.let { updatePolylines(it, true) }

        // Only a true satellite flag or a false POI flag changes the map here; the opposite values
        // leave the map type and map text as they are.
        val enableSatellite = mapParams.setting?.enableSatellite ?: mapParams.enableSatellite ?: false
        val enablePoi = mapParams.enablePoi ?: true
        if (enableSatellite) {
            map.mapType = AMap.MAP_TYPE_SATELLITE
        }

        if (!enablePoi) {
            map.showMapText(false)
        }

        mapParams.includePoints?.let { mapContext.includePoints(it) }

        // Markers are added only once the map reports it has loaded, and an update notice is sent
        // for this map id right after them.
        map.setOnMapLoadedListener {
            mapLoaded = true
            mapParams.markers?.let { updateMarkers(it, true) }
            MapEventLogger.notifyUpdated(mapParams.mapId)
        }

        map.setOnMapClickListener {
            MapEventLogger.notifyTap(mapParams.mapId, it.longitude, it.latitude)
        }

        // The listener pairs one "region change started" event with one "finished" event per
        // camera movement, using the flag to mark that a start is owed.
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // True while the next onCameraChange should send the start event; it is set back to
            // true when the movement finishes.
            private var shouldReportStartChange = true

            override fun onCameraChange(cameraPosition: CameraPosition?) {
                if (shouldReportStartChange) {
                    shouldReportStartChange = false
                    MapEventLogger.notifyRegionChange(mapParams.mapId, true)
                }
            }

            // Resetting the flag first lets the next movement report a new start. The final region
            // is sent, and then the cluster manager regroups markers for the new view.
            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                shouldReportStartChange = true

                reportCameraChange(cameraPosition)

                // Throws if initClusterListeners has not run, since clusterManager is lateinit.
                clusterManager.onCameraIdle()
            }
        })

        map.setOnPOIClickListener { poi ->
            val coordinate = poi.coordinate
            MapEventLogger.notifyPoiTap(
                mapParams.mapId,
                poi.name,
                coordinate.longitude,
                coordinate.latitude
            )
        }
    }

    /**
     * Builds the starting camera and gesture options from params, again with setting values taking
     * precedence over the top-level fields. latitude and longitude are asserted non-null and throw
     * if missing. Zoom defaults to 16, and bearing and tilt default to 0 before the bearing is
     * normalised.
     */
    fun buildOptions(params: MapParams): AMapOptions {
        val options = AMapOptions()

        val rotate = params.setting?.rotate ?: params.rotate ?: 0F
        val bearing = normalizeBearing(rotate)

        val skew = params.setting?.skew ?: params.skew ?: 0F

        options.camera(
            CameraPosition.Builder()
                .target(
                    com.amap.api.maps.model.LatLng(
                        params.latitude!!,
                        params.longitude!!
                    )
                )
                .zoom(params.scale ?: 16F)
                .bearing(bearing)
                .tilt(skew)
                .build()
        )

        // Gesture defaults when nothing is given: tilt off, zoom on, scroll on, rotate off. The
        // on-screen zoom buttons are always turned off.
        val enableOverlooking = params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate ?: false

        options.tiltGesturesEnabled(enableOverlooking)
            .zoomGesturesEnabled(enableZoom)
            .zoomControlsEnabled(false)
            .scrollGesturesEnabled(enableScroll)
            .rotateGesturesEnabled(enableRotate)

        return options
    }

    /**
     * Turning location on registers the listener before applying the style and enabling the layer.
     * Turning it off clears lastLocation so stale coordinates are not kept.
     */
    override fun setLocationEnabled(enable: Boolean) {
        if (enable) {
            // A fix is ignored when either coordinate is exactly 0.0; for example (0.0, 116.4)
            // leaves lastLocation unchanged.
            map.setOnMyLocationChangeListener { location ->
                if (location.latitude != 0.0 && location.longitude != 0.0) {
                    lastLocation = LatLng(location.latitude, location.longitude)
                }
            }
            map.myLocationStyle = myLocationStyle
            map.isMyLocationEnabled = true
        } else {
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
            map.isMyLocationEnabled = false
        }
    }

    /**
     * Each UI setter below writes only when the requested value differs from the current one, so
     * repeated calls with the same value leave the map untouched.
     */
    override fun setScrollGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isScrollGesturesEnabled != enabled) {
            map.uiSettings.isScrollGesturesEnabled = enabled
        }
    }

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isRotateGesturesEnabled != enabled) {
            map.uiSettings.isRotateGesturesEnabled = enabled
        }
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isTiltGesturesEnabled != enabled) {
            map.uiSettings.isTiltGesturesEnabled = enabled
        }
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isZoomGesturesEnabled != enabled) {
            map.uiSettings.isZoomGesturesEnabled = enabled
        }
    }

    override fun setCompassEnabled(enabled: Boolean) {
        if (map.uiSettings.isCompassEnabled != enabled) {
            map.uiSettings.isCompassEnabled = enabled
        }
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {
        if (map.uiSettings.isScaleControlsEnabled != enabled) {
            map.uiSettings.isScaleControlsEnabled = enabled
        }
    }

    /**
     * true selects the satellite type and false selects the normal type, and the map type is
     * written only when it changes.
     */
    override fun setSatelliteEnabled(enabled: Boolean) {
        val mapType = if (enabled) AMap.MAP_TYPE_SATELLITE else AMap.MAP_TYPE_NORMAL
        if (map.mapType != mapType) {
            map.mapType = mapType
        }
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        if (map.isTrafficEnabled != enabled) {
            map.isTrafficEnabled = enabled
        }
    }

    override fun showMapText(show: Boolean) {
        map.showMapText(show)
    }

    override fun showBuildings(show: Boolean) {
        map.showBuildings(show)
    }

    fun runOnDrawFrame() {
        map.runOnDrawFrame()
    }

    /**
     * Only the values 0, 1 and 2 are passed on to the map; any other value is ignored.
     */
    override fun setLogoPosition(position: Int) {
        when (position) {
            0 -> map.uiSettings.setLogoPosition(0)
            1 -> map.uiSettings.setLogoPosition(1)
            2 -> map.uiSettings.setLogoPosition(2)
        }
    }

    /**
     * Clamps into 3..20 before applying; for example 2.5 becomes 3 and 21 becomes 20. setMaxScale
     * below clamps the same way.
     */
    override fun setMinScale(scale: Float) {
        var value = scale
        if (value < 3F) {
            value = 3F
        }
        if (value > 20F) {
            value = 20F
        }
        if (map.minZoomLevel != value) {
            map.minZoomLevel = value
        }
    }

    override fun setMaxScale(scale: Float) {
        var value = scale
        if (value < 3F) {
            value = 3F
        }
        if (value > 20F) {
            value = 20F
        }
        if (map.maxZoomLevel != value) {
            map.maxZoomLevel = value
        }
    }

    /**
     * Used by getBearing so that it returns 0 when no map is available.
     */
    fun hasMap(): Boolean {
        return map != null
    }

    /**
     * The camera's bearing is passed through normalizeBearing, the same helper used by
     * buildOptions and reportCameraChange.
     */
    override fun getBearing(): Float {
        if (!hasMap()) {
            return 0F
        }
        return normalizeBearing(map.cameraPosition.bearing)
    }

    /**
     * With isClearOld, the tracked plain markers are removed and the cluster manager is emptied
     * and re-clustered, but only if it held items. An empty list then returns, so clear-with-empty
     * just wipes the map. Otherwise markers are split: those with joinCluster go to the cluster
     * manager, and the rest are added one by one.
     */
    override fun updateMarkers(list: List<MapMarker?>, isClearOld: Boolean) {
        if (isClearOld) {
            for (marker in markers) {
                marker.remove()
            }
            markers.clear()

            // Reads clusterManager directly, so initClusterListeners must have run before any
            // clearing update.
            val clusterItems = clusterManager.algorithm.items
            if (clusterItems.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.cluster()
            }
        }

        if (list.isEmpty()) {
            return
        }

        val clusterMarkers = mutableListOf<MapMarker>()
        for (marker in list) {
            if (marker != null && marker.joinCluster) {
                clusterMarkers.add(marker)
            }
        }

        // The copy keeps the null entries, which the loop below skips, and loses only the entries
        // that joinCluster moved into the cluster list.
        val plainMarkers = list.toMutableList()
        plainMarkers.removeAll(clusterMarkers)

        for (marker in plainMarkers) {
            if (marker == null) continue
            addMarker(marker)
        }

        // Cluster markers are handed over together, after the plain markers are added.
        if (clusterMarkers.isNotEmpty()) {
            addClusterMarkers(clusterMarkers)
        }
    }

    /**
     * The model is first passed to setMarkers as a one-element list, and the map marker is then
     * created through MarkerIconHelper. The returned marker is added to markers so that later
     * clears can remove it.
     */
    fun addMarker(marker: MapMarker): Marker {
        setMarkers(listOf(marker))
        val result = marker.let {
            MarkerIconHelper.addMarker(this@AMapFragment, it)
        }
        markers.add(result)
        return result
    }

    /**
     * Toggling applies only to markers that are not in a cluster. Taps on any marker with a model
     * still send a tap event, and a marker with no model returns early without one.
     */
    private fun toggleInfoWindow(mapMarker: Marker) {
        val marker = findMarker(mapMarker) ?: return

        if (!marker.joinCluster) {
            val isShown = mapMarker.isInfoWindowShown
            var alwaysShown = false
            // When both a callout and a customCallout set display, the customCallout value wins
            // because it is checked second. For example, callout "ALWAYS" with customCallout
            // "BYCLICK" gives alwaysShown = false.
            marker.callout?.display?.let {
                alwaysShown = it == "ALWAYS"
            }

            marker.customCallout?.display?.let {
                alwaysShown = it == "ALWAYS"
            }

            // A shown window hides unless it is marked ALWAYS. A hidden window opens only if the
            // model has a custom callout, a callout or a title, so markers with none of these
            // never show a window.
            if (isShown && !alwaysShown) {
                mapMarker.hideInfoWindow()
            } else {
                if (!isShown && (marker.customCallout != null || marker.callout != null || marker.title != null)) {
                    mapMarker.showInfoWindow()
                }
            }
        }

        MapEventLogger.notifyMarkerTap(mapParams.mapId, MarkerUtils.getMarkerId(mapMarker))
    }

    /**
     * Clears the tracked lines first when asked, then adds each entry; null entries and entries
     * without points are skipped inside addPolyline.
     */
    override fun updatePolylines(
        lines: List<Polyline?>,
        isClearOld: Boolean
    ) {
        if (isClearOld) {
            for (line in polylines) {
                line.remove()
            }
            polylines.clear()
        }
        for (line in lines) {
            addPolyline(line)
        }
    }

    /**
     * The line is always added straight away. When an arrow icon comes from a network URL, the
     * loader callback later draws a textured copy from the same options on the UI thread, removes
     * the earlier line and swaps the tracked entry.
     */
    private fun addPolyline(polyline: Polyline?) {
        var textureImage: String? = null
        if (polyline?.points == null) {
            return
        }
        var added: com.amap.api.maps.model.Polyline? = null
        // The width defaults to 3 and is clamped at 0, then converted with DensityUtils.toPx; for
        // example -2 becomes 0.
        var lineWidth = polyline.width ?: 3F
        lineWidth = lineWidth.coerceAtLeast(0F)
        val options = PolylineOptions()
        options.points = polyline.points!!.map {
            com.amap.api.maps.model.LatLng(it.latitude, it.longitude)
        }
        OverlayLevelHelper.applyLevel(
            options.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                .color(parseColor(polyline.color, 0xFF333333))
                .width(DensityUtils.toPx(context!!, lineWidth))
                .setDottedLine(polyline.dottedLine), // 设置是否为虚线
            null,
            polyline.level
        ).setFootPrintGap(DensityUtils.toPx(context!!, 90)) // 纹理间距为90dp

        // Each entry of colorList is parsed with the same fallback color as the single color and
        // set as per-segment colors.
        val colors = polyline.colorList
        if (colors != null) {
            val colorValues = colors.map {
                parseColor(it, 0xFF333333)
            }
            options.colorValues(colorValues)
        }
        // If exactly one color value is present, it is also set as the line's single color.
        if (options.colorValues != null && options.colorValues.size == 1) {
            options.color(options.colorValues.first())
        }

        if (polyline.arrowLine) {
            val arrowIconPath = polyline.arrowIconPath
            // Network icons load asynchronously, while any other non-empty path is resolved as a
            // local file through the app config. If that resolution yields nothing, the bundled
            // footprint drawable is used.
            if (URLUtil.isNetworkUrl(arrowIconPath)) {
                ImageLoader.get(context!!).load(arrowIconPath!!, object : BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        // Both callbacks post to the UI thread because they change the map and the
                        // polylines list; if the activity is gone, nothing is redrawn.
                        activity?.runOnUiThread {
                            options.setFootPrintTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
                            // 用带纹理的线替换已添加的线
                            added?.let {
                                polylines.remove(it)
                                it.remove()
                            }
                            // Reassigning added lets a later callback find and remove the line
                            // that this one drew.
                            added = map.addPolyline(options)
                            added?.let { polylines.add(it) }
                        }
                    }

                    // A failed download falls back to the bundled footprint texture and swaps the
                    // line the same way a successful load does.
                    override fun onLoadFailure() {
                        activity?.runOnUiThread {
                            options.setFootPrintTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
                            added?.let {
                                polylines.remove(it)
                                it.remove()
                            }
                            added = map.addPolyline(options)
                            added?.let { polylines.add(it) }
                        }
                    }
                })
            } else {
                if (arrowIconPath != null && arrowIconPath.isNotEmpty()) {
                    textureImage = (activity as? FinAppHomeActivity)?.mAppConfig
                        ?.getLocalFileAbsolutePath(
                            context,
                            arrowIconPath
                        )
                }
                if (textureImage != null && textureImage.isNotEmpty()) {
                    options.setFootPrintTexture(BitmapDescriptorFactory.fromPath(textureImage))
                } else {
                    options.setFootPrintTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
                }
            }
        }
        // This first line has no texture in the network case; the other arrow cases already set
        // their texture above.
        added = map.addPolyline(options)
        polylines.add(added!!)
    }

    /**
     * Polygons without points, or null polygons, are skipped. Stroke width defaults to 3, is
     * clamped at 0 and converted with DensityUtils.toPx. Stroke and fill colors fall back to the
     * values passed to parseColor.
     */
    override fun updatePolygons(
        list: List<Polygon?>,
        isClearOld: Boolean
    ) {
        if (isClearOld) {
            for (polygon in polygons) {
                polygon.remove()
            }
            polygons.clear()
        }
        for (item in list) {
            if (item?.points == null) {
                continue
            }
            val strokeWidth = item.strokeWidth ?: 3F
            val lineWidth = strokeWidth.coerceAtLeast(0F)
            val options = PolygonOptions()
                .addAll(item.points!!.map {
                    com.amap.api.maps.model.LatLng(it.latitude, it.longitude)
                })
                .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                .strokeWidth(
                    DensityUtils.toPx(
                        context!!,
                        lineWidth
                    )
                )
                .strokeColor(
                    parseColor(item.strokeColor, 0xFF333333)
                )
                .fillColor(
                    parseColor(item.fillColor, 0x00000000)
                )

            // The zIndex and level from the model are applied through OverlayLevelHelper before
            // the polygon is added and tracked.
            polygons.add(map.addPolygon(OverlayLevelHelper.applyLevel(options, item.zIndex, item.level)))
        }
    }

    /**
     * Null circles are skipped. The stroke width defaults to 3, is clamped at 0 and is passed to
     * CircleOptions as given. The radius comes straight from the model.
     */
    override fun updateCircles(
        list: List<Circle?>,
        isClearOld: Boolean
    ) {
        if (isClearOld) {
            for (circle in circles) {
                circle.remove()
            }
            circles.clear()
        }

        for (item in list) {
            if (item == null) continue

            var strokeWidth = item.strokeWidth ?: 3F
            strokeWidth = strokeWidth.coerceAtLeast(0F)
            val options = CircleOptions()
                .center(com.amap.api.maps.model.LatLng(item.latitude, item.longitude))
                .strokeColor(parseColor(item.color, 0xFF333333))
                .fillColor(parseColor(item.fillColor, 0x00000000))
                .radius(item.radius)
                .strokeWidth(strokeWidth)

            // Circles get no zIndex, only the model level, through OverlayLevelHelper.
            circles.add(map.addCircle(OverlayLevelHelper.applyLevel(options, null, item.level)))
        }
    }

    /**
     * Goes through plain markers and cluster markers together. A plain marker with a custom
     * callout whose window is open is hidden and shown again, so the window is rebuilt after the
     * update. Cluster markers have their icon refreshed instead. Markers with no model are
     * skipped.
     */
    override fun updateCustomCallouts(params: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(params)
        for (marker in markers + clusterManager.markerCollection.markers) {
            val model = findMarker(marker) ?: continue
            if (!model.joinCluster) {
                if (marker.isInfoWindowShown && model.customCallout != null) {
                    marker.hideInfoWindow()
                    marker.showInfoWindow()
                }
                continue
            }
            MarkerIconHelper.refreshMarkerIcon(this, model, marker)
        }
    }

    /**
     * Creates the cluster manager and registers every marker and cluster click handler. This must
     * happen before any marker update or camera-finish event uses clusterManager.
     */
    override fun initClusterListeners() {
        clusterManager = AMapClusterManager(this)
        // Clicks on markers that are not in a cluster arrive here. A marker whose first icon
        // equals the my-location icon is treated as the location dot and reported as an
        // anchor-point tap. Any other marker toggles its info window. Both paths consume the
        // click.
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            override fun onMarkerClick(marker: Marker): Boolean {
                val defaultLocationStyle = map.myLocationStyle
                val defaultIcon = defaultLocationStyle?.myLocationIcon
                // The comparison needs a my-location style that is set and has an icon; otherwise
                // every marker goes to toggleInfoWindow.
                if (defaultIcon != null && marker.icons.firstOrNull() == defaultIcon) {
                    val markerOptions: MarkerOptions = marker.options
                    val position: com.amap.api.maps.model.LatLng = markerOptions.position
                    MapEventLogger.notifyAnchorPointTap(
                        mapParams.mapId,
                        position.longitude,
                        position.latitude
                    )
                    FLog.d(TAG, "\u70b9\u51fb\u6211\u7684\u4f4d\u7f6emarker") // 点击我的位置marker
                    return true
                }

                FLog.d(TAG, "\u70b9\u51fb\u4e0d\u53c2\u4e0e\u805a\u5408\u7684marker") // 点击不参与聚合的marker
                toggleInfoWindow(marker)
                return true
            }
        })

        // A tap on a single marker inside a cluster takes the same toggle path as a plain marker.
        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                FLog.d(TAG, "\u70b9\u51fb\u53c2\u4e0e\u805a\u5408\u7684\u5355\u4e2amarker") // 点击参与聚合的单个marker
                toggleInfoWindow(marker)
                return true
            }
        })

        // A cluster tap always sends a click event. When spiderfyEnabled is true, it also animates
        // the camera to the bounds of the cluster's items.
        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<MyClusterItem> {
            override fun onClusterClick(cluster: Cluster<MyClusterItem>): Boolean {
                FLog.d(TAG, "\u70b9\u51fb\u805a\u5408\u65cfmarker") // 点击聚合族marker

                if (spiderfyEnabled) {
                    runAfterUpdate {
                        FLog.d(TAG, "\u805a\u5408\u65cfmarker\u6563\u5f00") // 聚合族marker散开
                        // The bounds cover every item position in the cluster and are shown with
                        // 20 dp of padding over a 400 ms animation.
                        val builder = LatLngBounds.Builder()
                        for (item in cluster.items) {
                            builder.include(
                                com.amap.api.maps.model.LatLng(item.position.latitude, item.position.longitude)
                            )
                        }
                        val latLngBounds = builder.build()
                        map.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(latLngBounds, DensityUtils.toPx(context!!, 20)),
                            400,
                            null
                        )
                    }
                }

                // The cluster id sent is the object's hashCode, so it stays the same only while
                // that cluster object lives. Items whose model id is null are dropped from the id
                // list.
                MapEventLogger.notifyClusterClick(
                    mapParams.mapId,
                    cluster.hashCode().toLong(),
                    cluster.position,
                    cluster.items.mapNotNull { it.model.id })
                return true
            }
        })

        // Info-window taps report a callout tap, with the model id for cluster items and the
        // marker id for plain markers.
        clusterManager.setOnClusterItemInfoWindowClickListener(object : ClusterManager.OnClusterItemInfoWindowClickListener<MyClusterItem> {
            override fun onClusterItemInfoWindowClick(item: MyClusterItem) {
                FLog.d(TAG, "\u70b9\u51fb\u53c2\u4e0e\u805a\u5408\u7684\u5355\u4e2amarker Info window") // 点击参与聚合的单个marker Info window
                MapEventLogger.notifyCalloutTap(mapParams.mapId, item.model.id)
            }
        })

        clusterManager.setOnMarkerInfoWindowClickListener(object : ClusterManager.OnMarkerInfoWindowClickListener<Marker> {
            override fun onMarkerInfoWindowClick(marker: Marker) {
                FLog.d(TAG, "\u70b9\u51fb\u4e0d\u53c2\u4e0e\u805a\u5408\u7684marker Info window") // 点击不参与聚合的marker Info window
                MapEventLogger.notifyCalloutTap(mapParams.mapId, MarkerUtils.getMarkerId(marker))
            }
        })
    }

    /**
     * Sends the final region: normalised bearing, tilt, zoom, centre, and the south-west and
     * north-east corners of the area visible at that moment.
     */
    fun reportCameraChange(cameraPosition: CameraPosition) {
        val bearing = normalizeBearing(cameraPosition.bearing)
        val target = cameraPosition.target
        val latLngBounds = map.projection.visibleRegion.latLngBounds
        val southwest = latLngBounds.southwest
        val northeast = latLngBounds.northeast

        MapEventLogger.notifyRegionChange(
            mapParams.mapId,
            false,
            null,
            bearing,
            cameraPosition.tilt,
            cameraPosition.zoom,
            target.longitude,
            target.latitude,
            southwest.longitude,
            southwest.latitude,
            northeast.longitude,
            northeast.latitude
        )
    }

    /**
     * With nothing given, it returns at once. With all four values given, one combined animation
     * is run. Otherwise, position with zoom becomes one animation, and any remaining position,
     * zoom, bearing and tilt changes are each sent as their own update.
     */
    override fun moveCameraTo(
        longitude: Double?,
        latitude: Double?,
        scale: Float?,
        bearing: Float?,
        skew: Float?
    ) {
        // One coordinate is enough to count as a position change; the missing one is taken from
        // the current camera target when the update runs. For example, only latitude 30.0 keeps
        // the current longitude.
        val hasLatLng = longitude != null || latitude != null
        val hasScale = scale != null
        val hasBearing = bearing != null
        val hasSkew = skew != null

        if (!hasLatLng && !hasScale && !hasBearing && !hasSkew) {
            return
        }

        // Zoom is clamped into 3..20 as in setMinScale; for example 25 becomes 20.
        val bearingValue: Float? = bearing?.let { normalizeBearing(it) }
        val scaleValue: Float? = scale?.let { it.coerceAtLeast(3F).coerceAtMost(20F) }

        // A half-given coordinate is only logged; the move still goes ahead with the other
        // coordinate filled in from the camera.
        if (latitude != null && longitude == null || latitude == null && longitude != null) {
            Log.e(TAG, "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude")
        }

        // With all four present, a single CameraPosition carries target, zoom, tilt and bearing,
        // so the non-null assertions below cannot fail.
        if (hasLatLng && hasScale && hasBearing && hasSkew) {
            runAfterUpdate {
                // The current target is read only if a coordinate is missing, and at the time the
                // deferred block runs, not when it is queued.
                val updateLatLng by lazy {
                    this.map.cameraPosition.target
                }
                val lat = latitude ?: updateLatLng.latitude
                val lon = longitude ?: updateLatLng.longitude
                val latLng = com.amap.api.maps.model.LatLng(lat, lon)
                map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            latLng,
                            scaleValue!!,
                            skew!!,
                            bearingValue!!
                        )
                    ),
                    400,
                    null
                )
            }
            return
        }

        // Marks that the position and zoom were already sent together, so the separate
        // position-only and zoom-only branches are skipped.
        var hasUpdated = false
        if (hasLatLng && hasScale) {
            runAfterUpdate {
                val updateLatLng = lazy {
                    this.map.cameraPosition.target
                }
                val lat = latitude ?: updateLatLng.value.latitude
                val lon = longitude ?: updateLatLng.value.longitude
                val latLng = com.amap.api.maps.model.LatLng(lat, lon)
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng, scaleValue!!),
                    400,
                    null
                )
            }
            hasUpdated = true
        }

        // Reached only when a position is given without a zoom.
        if (hasLatLng && !hasUpdated) {
            // A position change alone is applied with moveCamera, with no animation. The false
            // argument is passed on to runAfterUpdate for this case only.
            runAfterUpdate(false) {
                val updateLatLng = lazy {
                    this.map.cameraPosition.target
                }
                val lat = latitude ?: updateLatLng.value.latitude
                val lon = longitude ?: updateLatLng.value.longitude

                val latLng = com.amap.api.maps.model.LatLng(lat, lon)
                map.moveCamera(CameraUpdateFactory.changeLatLng(latLng))
            }
        }

        // A zoom given without a position animates to that level and keeps the current centre.
        if (hasScale && !hasUpdated) {
            runAfterUpdate {
                map.animateCamera(
                    CameraUpdateFactory.zoomTo(scaleValue!!),
                    400,
                    null
                )
            }
        }

        // Bearing and tilt are always sent as separate animations, on top of any position or zoom
        // update queued above.
        if (hasBearing) {
            runAfterUpdate {
                map.animateCamera(
                    CameraUpdateFactory.changeBearing(bearingValue!!),
                    400,
                    null
                )
            }
        }

        if (hasSkew) {
            runAfterUpdate {
                map.animateCamera(
                    CameraUpdateFactory.changeTilt(skew!!),
                    400,
                    null
                )
            }
        }
    }
}
