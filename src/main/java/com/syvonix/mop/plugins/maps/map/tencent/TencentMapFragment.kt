/*
 * Hosts the page's map component on the Tencent map SDK. create stores the params and an optional
 * host surface in the fragment arguments. The lifecycle callbacks then set the starting camera and
 * apply the settings, and the MapController overrides draw and remove overlays, keeping them in
 * the markers, polylines, polygons and circles lists. Markers from the params, and any
 * pendingItems, are applied only in the map-loaded listener, which then clears pendingItems. The
 * fragment is also its own location source: the map calls activate and deactivate, and fixes from
 * the location manager are passed on to the map's listener.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.MapApi
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.TencentClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventLogger
import com.syvonix.mop.plugins.maps.map.marker.MarkerIconHelper2
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.navigation.ColorUtils
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.normalizeBearing
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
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
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import kotlin.jvm.internal.Ref
import com.syvonix.mop.plugins.maps.map.model.Marker as MapMarker

/**
 * The map component on the Tencent map: a Tencent map fragment that applies the page's map
 * attributes, draws the page's markers (through [MarkerIconHelper2] and the cluster manager),
 * lines, polygons and circles, moves its camera as asked, shows the user's position from the
 * Tencent location manager, and reports taps, camera changes and loading to the page through
 * [MapEventLogger]. Built by [create] only, which keeps the params (and a host surface, if any)
 * in its arguments.
 */
class TencentMapFragment : SupportMapFragment(), MapController, LocationSource, TencentLocationListener {
    companion object {
        private const val TAG = "TencentMapFragment"
        /**
         * These argument keys are read back by mapParams and onCreateView, so they must stay in
         * step with create.
         */
        private const val ARG_PARAMS = "params"
        private const val ARG_SURFACE = "surface"

        /**
         * The privacy consent is handed to the map and location SDKs before any map object is
         * made; each call is wrapped on its own so a failure does not stop the fragment.
         */
        fun create(context: Context, params: MapParams, surface: Surface?): TencentMapFragment {
            // Catching Throwable rather than Exception also absorbs Errors such as class-loading
            // failures. The location call below still runs if this one fails.
            try {
                TencentMapInitializer.setAgreePrivacy(InitializerUtils.isMapPrivacyAgreed(context))
            } catch (e: Throwable) {
            }
            try {
                TencentLocationManager.setUserAgreePrivacy(InitializerUtils.isLocationPrivacyAgreed(context))
            } catch (e: Throwable) {
            }
            // The params travel in the arguments Bundle so they are recreated along with the
            // fragment. The surface key is left out when surface is null, which onCreateView reads
            // as having no host surface.
            return TencentMapFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAMS, params)
                    if (surface != null) {
                        putParcelable(ARG_SURFACE, surface)
                    }
                }
            }
        }
    }

    /**
     * Read lazily on first access. Both !! operators throw if the fragment was built without
     * create or without params.
     */
    override val mapParams: MapParams by lazy { arguments!!.getParcelable<MapParams>(ARG_PARAMS)!! }

    /**
     * Lazy, so the activity is cast once, on first use, and the same instance is returned
     * afterwards.
     */
    override val finAppHomeActivity: FinAppHomeActivity by lazy { activity as FinAppHomeActivity }

    /**
     * Built on first use with this fragment as its controller. Because it needs activity!!, it
     * must not be touched before the fragment is attached.
     */
    override val mapContext: MapApi by lazy {
        TencentMapApi(activity!!, mapParams.mapId, this, null, null)
    }

    /**
     * These lists hold the SDK objects currently drawn. clearDrawn, addMarker and replacePolyline
     * keep them in step with what is on the map.
     */
    override val markers: MutableList<Marker> by lazy(MarkerListProvider.INSTANCE)

    override val polylines: MutableList<com.tencent.tencentmap.mapsdk.maps.model.Polyline> by lazy(PolylineListProvider.INSTANCE)

    override val circles: MutableList<com.tencent.tencentmap.mapsdk.maps.model.Circle> by lazy { mutableListOf() }

    override val polygons: MutableList<com.tencent.tencentmap.mapsdk.maps.model.Polygon> by lazy(PolygonListProvider.INSTANCE)

    override val handler: Handler by lazy(HandlerProvider.INSTANCE)

    /**
     * Set in initClusterListeners. releaseResources checks isInitialized because it may run before
     * the manager exists.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>

    /**
     * Created on the first activate and dropped in deactivate, so every activate that follows a
     * deactivate builds a new manager.
     */
    private var locationManager: TencentLocationManager? = null

    /**
     * The map's callback, handed over in activate. onLocationChanged forwards fixes to it and does
     * nothing while it is null.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null

    /** Built when location is first shown: a 2 s interval, the bundled icon, a ring with no stroke. */
    private val myLocationStyle: MyLocationStyle by lazy {
        // context!! and resources need an attached fragment, so the style is first built from
        // setLocationEnabled(true) or getLocationStyle.
        MyLocationStyle()
            .interval(2000)
            .strokeWidth(0F)
            .strokeColor(Color.TRANSPARENT)
            .fillColor(ContextCompat.getColor(context!!, R.color.fin_mop_plugins_color_location_radius_fill))
            .icon(
                BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_location_marker)
                )
            )
    }

    override var lastLocation: LatLng? = null

    /**
     * Read by the cluster click listener. When it is false, a cluster tap is only reported and the
     * camera stays where it is.
     */
    override var spiderfyEnabled: Boolean = true

    override var calloutParams: List<CustomCalloutCoverParams>? = null

    /**
     * Set to true in the map-loaded listener.
     */
    override var mapLoaded: Boolean = false

    /**
     * Camera moves waiting for the map to load. The load listener applies them in order and then
     * sets this to null.
     */
    override var pendingItems: List<MapController.CustomItem>? = null

    override var timestamp: Long = 0L

    /** The user's last position, null while location is off or before the first fix. */
    fun getUserLocation(): LatLng? = lastLocation

    /** The style the user's position is drawn with; the location icon is changed on it. */
    fun getLocationStyle(): MyLocationStyle = myLocationStyle

    /**
     * Without a host surface the map's view shows as it is. With one, the host draws the map into
     * its surface each time the wrapping layout draws: the on-screen copy is transparent and the
     * layout takes no touches.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // super creates the SDK's map view. Without a host surface, that view is returned
        // unchanged.
        val mapView = super.onCreateView(inflater, container, savedInstanceState)
        // Only the presence of the surface matters here; its value is not kept.
        arguments!!.getParcelable<Surface>(ARG_SURFACE) ?: return mapView
        val layout = object : OnDrawListenLayout(inflater.context) {
            // Returning false refuses every touch, so gestures reach neither the layout nor the
            // map view inside it.
            override fun dispatchTouchEvent(ev: MotionEvent?): Boolean = false
        }
        // The transparent background and alpha 0 keep the on-screen copy invisible while the
        // layout still hosts and draws the view.
        mapView.setBackgroundColor(Color.TRANSPARENT)
        mapView.alpha = 0F
        layout.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cluster resources are released after super.onDestroy. By then onDestroyView has already
        // turned location off.
        releaseResources()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turning location off clears lastLocation and the my-location listener before the view
        // goes away.
        setLocationEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The params camera is set first, so the settings, overlays and includePoints applied next
        // all start from it.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(buildCamera(mapParams)))
        setLogoPosition()
        applyMapSettings()
    }

    /** The cluster manager exists once the map's settings were applied. */
    override fun releaseResources() {
        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }
        super.releaseResources()
    }

    /** The starting camera from the params: zoom 16 unless given, bearing normalized, tilt as given. */
    private fun buildCamera(params: MapParams): CameraPosition {
        // A value under setting wins over the top-level attribute, and with neither the default is
        // 0. For example, setting.rotate null with rotate 90 gives 90.
        val rotate = params.setting?.rotate ?: params.rotate ?: 0F
        val skew = params.setting?.skew ?: params.skew ?: 0F
        return CameraPosition(
            TencentLatLng(params.latitude!!, params.longitude!!),
            params.scale ?: 16F,
            skew,
            normalizeBearing(rotate)
        )
    }

    override fun applyMapSettings() {
        super.applyMapSettings()
        val params = mapParams

        // The defaults 3 and 20 are the same bounds that setMinScale and setMaxScale clamp to, so
        // an absent limit leaves the full range open.
        setMinScale(params.minScale ?: 3F)
        setMaxScale(params.maxScale ?: 20F)

        // The built-in zoom buttons are always hidden; the gestures follow the params (a value in
        // setting wins over the attribute of the same name).
        map.uiSettings.isZoomControlsEnabled = false
        setTiltGesturesEnabled(params.setting?.enableOverlooking ?: params.enableOverlooking ?: false)
        setZoomGesturesEnabled(params.setting?.enableZoom ?: params.enableZoom ?: true)
        setScrollGesturesEnabled(params.setting?.enableScroll ?: params.enableScroll ?: true)
        setRotateGesturesEnabled(params.setting?.enableRotate ?: params.enableRotate ?: false)

        setTrafficEnabled(params.setting?.enableTraffic ?: params.enableTraffic ?: false)
        // enableBuilding and enablePoi are read only from the top level, never from setting.
        showBuildings(params.enableBuilding ?: true)
        setCompassEnabled(params.setting?.showCompass ?: params.showCompass ?: false)
        setScaleControlsEnabled(params.setting?.showScale ?: params.showScale ?: false)
        setLocationEnabled(params.setting?.showLocation ?: params.showLocation ?: false)

        // Overlays from the params are drawn with isClearOld true, replacing anything drawn
        // before. Markers wait for the load listener below.
        params.circles?.let { updateCircles(it, true) }
        params.polygons?.let { updatePolygons(it, true) }
        params.polyline?.let { updatePolylines(it, true) }

        setSatelliteEnabled(params.setting?.enableSatellite ?: params.enableSatellite ?: false)
        showMapText(params.enablePoi ?: true)

        // Runs right away, unlike the markers, which wait for the map to load.
        params.includePoints?.let { mapContext.includePoints(it) }

        // Markers are drawn once the map has loaded; camera changes asked before then are made
        // now, in order.
        map.setOnMapLoadedListener {
            mapLoaded = true
            params.markers?.let { updateMarkers(it, true) }
            pendingItems?.forEach { item ->
                moveCameraTo(item.longitude, item.latitude, item.scale, item.rotate, item.skew)
                item.includePoints?.let { mapContext.includePoints(it) }
            }
            // Cleared after the replay so the queued moves are applied only once.
            pendingItems = null
            // The page is told of the update only after the markers and queued moves have been
            // applied.
            MapEventLogger.notifyUpdated(params.mapId)
        }

        map.setOnMapClickListener {
            // Reports the tapped point with longitude first, then latitude.
            MapEventLogger.notifyTap(params.mapId, it.longitude, it.latitude)
        }

        map.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
            // Only the first change of a move reports its start; the finish arms it again.
            private var shouldReportStartChange = true

            override fun onCameraChange(cameraPosition: CameraPosition) {
                if (shouldReportStartChange) {
                    shouldReportStartChange = false
                    MapEventLogger.notifyRegionChange(params.mapId, true)
                }
            }

            override fun onCameraChangeFinished(cameraPosition: CameraPosition) {
                shouldReportStartChange = true
                // The settled position is reported first, and then the cluster manager is told
                // that the camera is idle.
                reportCameraChange(cameraPosition)
                clusterManager.onCameraIdle()
            }
        })
    }

    /** Reports the settled camera: bearing, tilt, zoom, centre and the visible bounds. */
    fun reportCameraChange(cameraPosition: CameraPosition) {
        val target = cameraPosition.target
        // The bounds come from the map's current projection, not from cameraPosition, so they
        // describe what is on screen when this runs.
        val bounds = map.projection.visibleRegion.latLngBounds
        MapEventLogger.notifyRegionChange(
            mapParams.mapId,
            false,
            null,
            normalizeBearing(cameraPosition.bearing),
            cameraPosition.tilt,
            cameraPosition.zoom,
            target.longitude,
            target.latitude,
            bounds.southwest.longitude,
            bounds.southwest.latitude,
            bounds.northeast.longitude,
            bounds.northeast.latitude
        )
    }

    override fun setLocationEnabled(enable: Boolean) {
        if (enable) {
            // This fragment becomes the location source, so the map calls activate and deactivate
            // on it.
            map.setLocationSource(this)
            map.setOnMyLocationChangeListener { location ->
                if (location.latitude != 0.0 && location.longitude != 0.0) {
                    lastLocation = LatLng(location.latitude, location.longitude)
                }
            }
            // The style is set before the layer is enabled, so even the first fix is drawn with
            // the bundled icon and ring.
            map.setMyLocationStyle(myLocationStyle)
            map.isMyLocationEnabled = true
        } else {
            // Clearing lastLocation makes getUserLocation return null until location is on again
            // and a new fix arrives.
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
            map.isMyLocationEnabled = false
        }
    }

    /** The map shows the user's position: positions come from the Tencent location manager every 2 s. */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        locationListener = listener
        // An existing manager is reused. Otherwise a new one is built on the application context,
        // so it does not hold on to the activity.
        val manager = locationManager ?: TencentLocationManager(context!!.applicationContext).also {
            locationManager = it
        }
        // The location manager is asked for GCJ02 coordinates, the coordinate system the Tencent
        // map draws in.
        manager.coordinateType = TencentLocationManager.COORDINATE_TYPE_GCJ02
        // This fragment is the listener, so a new update reaches onLocationChanged every 2000 ms.
        manager.requestLocationUpdates(TencentLocationRequest.create().setInterval(2000), this)
    }

    override fun deactivate() {
        // Stops the updates and drops both references, so the next activate starts from a fresh
        // manager.
        locationManager?.removeUpdates(this)
        locationManager = null
        locationListener = null
    }

    override fun onLocationChanged(location: TencentLocation, error: Int, reason: String?) {
        // A failed fix is only logged; nothing is passed on to the map.
        if (error != TencentLocation.ERROR_OK) {
            FLog.d(TAG, "located failure! error:$error reason:$reason")
            return
        }
        // Copies the fix into a platform Location, the type the map's listener takes, with the
        // SDK's direction becoming the bearing.
        val androidLocation = android.location.Location(location.provider).apply {
            latitude = location.latitude
            longitude = location.longitude
            accuracy = location.accuracy
            bearing = location.direction.toFloat()
        }
        // Nothing is forwarded after deactivate, when the listener is null.
        locationListener?.onLocationChanged(androidLocation)
    }

    /**
     * Status changes from the location manager are ignored.
     */
    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isScrollGesturesEnabled = enabled
    }

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isRotateGesturesEnabled = enabled
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isTiltGesturesEnabled = enabled
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isZoomGesturesEnabled = enabled
    }

    override fun setCompassEnabled(enabled: Boolean) {
        map.uiSettings.isCompassEnabled = enabled
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {
        map.uiSettings.isScaleControlsEnabled = enabled
    }

    override fun setSatelliteEnabled(enabled: Boolean) {
        // Any value other than satellite falls back to the normal map type.
        map.mapType = if (enabled) TencentMap.MAP_TYPE_SATELLITE else TencentMap.MAP_TYPE_NORMAL
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        map.isTrafficEnabled = enabled
    }

    override fun showMapText(show: Boolean) {
        map.showMapText(show)
    }

    override fun showBuildings(show: Boolean) {
        map.showBuildings(show)
    }

    /** Only the positions 0, 1 and 2 (bottom left, centre, right) are taken. */
    override fun setLogoPosition(position: Int) {
        if (position in 0..2) {
            map.uiSettings.setLogoPosition(position)
        }
    }

    /** Zoom limits are held within 3..20. */
    override fun setMinScale(scale: Float) {
        // The value is clamped, so for example 1 becomes 3 and 25 becomes 20; setMaxScale clamps
        // the same way.
        map.minZoomLevel = scale.coerceIn(3F, 20F)
    }

    override fun setMaxScale(scale: Float) {
        map.maxZoomLevel = scale.coerceIn(3F, 20F)
    }

    override fun getBearing(): Float {
        // Before the map is ready the bearing reads as 0, and the map is not touched.
        if (!isMapReady()) {
            return 0F
        }
        return normalizeBearing(map.cameraPosition.bearing)
    }

    override fun updateMarkers(list: List<MapMarker?>, isClearOld: Boolean) {
        // Clearing removes the individually drawn markers. The cluster manager is cleared and
        // re-clustered only when it holds items, so old clusters disappear too.
        if (isClearOld) {
            clearDrawn(markers) { it.remove() }
            if (clusterManager.algorithm.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.cluster()
            }
        }
        // An empty list after clearing leaves no markers on the map; without clearing, an empty
        // list changes nothing.
        if (list.isEmpty()) {
            return
        }
        // Markers that join a cluster go to the cluster manager; the rest are drawn one by one.
        val clusterMarkers = list.filterNotNull().filter { it.joinCluster }
        for (marker in list) {
            if (marker == null || marker.joinCluster) continue
            addMarker(marker)
        }
        if (clusterMarkers.isNotEmpty()) {
            addClusterMarkers(clusterMarkers)
        }
    }

    /** Takes every object in [drawn] off the map ([remove]) and empties the list. */
    private fun <T> clearDrawn(drawn: MutableList<T>, remove: (T) -> Unit) {
        drawn.forEach(remove)
        drawn.clear()
    }

    /** Draws the model marker in place of one drawn earlier under its id, and keeps it. */
    fun addMarker(marker: MapMarker): Marker {
        // filter builds a separate list, so removing from markers inside forEach does not disturb
        // the loop. After this, at most one drawn marker carries the id.
        markers.filter { MarkerUtils.getMarkerId(it) == marker.id }.forEach {
            it.remove()
            markers.remove(it)
        }
        // The new marker is also kept in markers so that clearDrawn can remove it later.
        return MarkerIconHelper2.addTencentMarker(this, marker).also { markers.add(it) }
    }

    /** A tap on a marker: its callout is shown or hidden (unless always shown), then reported. */
    private fun toggleInfoWindow(mapMarker: Marker) {
        // A marker with no model behind it is neither toggled nor reported.
        val marker = MarkerUtils.findModelMarker(mapMarker) ?: return
        // Clustered markers skip the toggle but are still reported below.
        if (!marker.joinCluster) {
            val isShown = mapMarker.isInfoWindowShown
            var alwaysShown = false
            // customCallout is checked last, so its display setting decides when both callouts are
            // set. Any value other than ALWAYS counts as not always shown.
            marker.callout?.display?.let { alwaysShown = it == "ALWAYS" }
            marker.customCallout?.display?.let { alwaysShown = it == "ALWAYS" }
            // A shown callout marked ALWAYS stays shown, and a shown one with any other display
            // value is hidden. A hidden one opens only if there is a callout or a title to show.
            if (isShown && !alwaysShown) {
                mapMarker.hideInfoWindow()
            } else if (!isShown && (marker.customCallout != null || marker.callout != null || marker.title != null)) {
                mapMarker.showInfoWindow()
            }
        }
        MapEventLogger.notifyMarkerTap(mapParams.mapId, MarkerUtils.getMarkerId(mapMarker))
    }

    override fun updatePolylines(lines: List<Polyline?>, isClearOld: Boolean) {
        if (isClearOld) {
            // Lines are drawn in list order; null entries and entries without points are skipped
            // inside addPolyline.
            clearDrawn(polylines) { it.remove() }
        }
        for (line in lines) {
            addPolyline(line)
        }
    }

    /**
     * Draws one line (width in dp, at least 0). An arrow line gets its texture from the arrow
     * image: a network image is loaded in the background ([PolylineIconCallback] swaps the line
     * when it arrives), a local one is read from the applet's files, else the bundled footprint.
     */
    private fun addPolyline(polyline: Polyline?) {
        val points = polyline?.points ?: return
        val options = PolylineOptions()
            .addAll(points.map { TencentLatLng(it.latitude, it.longitude) })
            .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
            .lineCapType(PolylineOptions.LineCapType.LineCapRound)
            .color(ColorUtils.parseColor(polyline.color, 0xFF333333))
            .width(DensityUtils.toPx(context!!, (polyline.width ?: 3F).coerceAtLeast(0F)))
            .setDottedLine(polyline.dottedLine)
            .zIndex(polyline.zIndex ?: 0F)
        polyline.colorList?.let { colors ->
            options.colorValues(colors.map { ColorUtils.parseColor(it, 0xFF333333) })
        }
        // A one-entry colour list also becomes the line's plain colour, so the whole line is drawn
        // in that single colour.
        if (options.colorValues != null && options.colorValues.size == 1) {
            options.color(options.colorValues.first())
        }
        // The ref starts empty, so the first replacePolyline only adds. After that it tracks the
        // drawn line so the image callbacks can swap it.
        val ref = Ref.ObjectRef<com.tencent.tencentmap.mapsdk.maps.model.Polyline?>()
        if (polyline.arrowLine) {
            val arrowIconPath = polyline.arrowIconPath
            // A network image loads asynchronously. The line is drawn without that texture below
            // and is replaced when the callback runs.
            if (URLUtil.isNetworkUrl(arrowIconPath)) {
                ImageLoader.get(context!!).load(arrowIconPath!!, PolylineIconCallback(this, options, ref))
            } else {
                // A local path is resolved through the applet config. If the activity is not a
                // FinAppHomeActivity, the path comes back null and the bundled footprint is used.
                val textureImage = if (!arrowIconPath.isNullOrEmpty()) {
                    (activity as? FinAppHomeActivity)?.mAppConfig?.getLocalFileAbsolutePath(context, arrowIconPath)
                } else null
                // decodeFile returns null for an unreadable file, which also falls back to the
                // bundled footprint.
                val texture = if (!textureImage.isNullOrEmpty()) BitmapFactory.decodeFile(textureImage) else null
                options.setFootPrintTexture(
                    BitmapDescriptorFactory.fromBitmap(
                        texture ?: BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_line_foot_print)
                    )
                )
            }
        }
        // Runs in every branch, so even a network arrow line appears at once and is replaced
        // later.
        replacePolyline(ref, options)
    }

    /** Puts the line the options describe on the map in place of the one [ref] holds (if any). */
    internal fun replacePolyline(
        ref: Ref.ObjectRef<com.tencent.tencentmap.mapsdk.maps.model.Polyline?>,
        options: PolylineOptions
    ) {
        // The old line leaves both the list and the map before the new one is added.
        ref.element?.let {
            polylines.remove(it)
            it.remove()
        }
        val added = map.addPolyline(options)
        // ref now holds the new line, so a later image callback replaces this one rather than
        // adding a second line.
        ref.element = added
        polylines.add(added)
    }

    override fun updatePolygons(list: List<Polygon?>, isClearOld: Boolean) {
        if (isClearOld) {
            clearDrawn(polygons) { it.remove() }
        }
        for (item in list) {
            // Null entries and entries without points are skipped.
            val points = item?.points ?: continue
            val options = PolygonOptions()
                .addAll(points.map { TencentLatLng(it.latitude, it.longitude) })
                .strokeWidth(DensityUtils.toPx(context!!, (item.strokeWidth ?: 3F).coerceAtLeast(0F)))
                .strokeColor(ColorUtils.parseColor(item.strokeColor, 0xFF333333))
                .fillColor(ColorUtils.parseColor(item.fillColor, 0x00000000))
                .zIndex(item.zIndex ?: 0F)
            polygons.add(map.addPolygon(options))
        }
    }

    override fun updateCircles(list: List<Circle?>, isClearOld: Boolean) {
        if (isClearOld) {
            clearDrawn(circles) { it.remove() }
        }
        for (item in list) {
            // Null entries are skipped. Colours default as for polygons: a dark stroke and a
            // transparent fill.
            if (item == null) continue
            val options = CircleOptions()
                .center(TencentLatLng(item.latitude, item.longitude))
                .strokeColor(ColorUtils.parseColor(item.color, 0xFF333333))
                .fillColor(ColorUtils.parseColor(item.fillColor, 0x00000000))
                .radius(item.radius)
                .strokeWidth((item.strokeWidth ?: 3F).coerceAtLeast(0F))
                .zIndex(item.zIndex ?: 0F)
            circles.add(map.addCircle(options))
        }
    }

    override fun updateCustomCallouts(params: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(params)
        // A shown custom callout is hidden and shown again to redraw it; clustered markers get
        // their icon drawn again.
        for (marker in markers + clusterManager.markerCollection.markers) {
            // Markers without a model are skipped.
            val model = MarkerUtils.findModelMarker(marker) ?: continue
            if (!model.joinCluster) {
                if (marker.isInfoWindowShown && model.customCallout != null) {
                    marker.hideInfoWindow()
                    marker.showInfoWindow()
                }
                continue
            }
            // Only clustered markers get here; their icon is redrawn by the helper.
            MarkerIconHelper2.refreshMarkerIcon(this, model, marker)
        }
    }

    /**
     * A tap on a marker (clustered or not) toggles its callout; a tap on a cluster spreads it
     * (the camera fits its items with 20 dp padding) when spiderfy is on, and is reported.
     */
    override fun initClusterListeners() {
        // Each call builds a new manager and replaces the field, and the listeners below are
        // attached to that instance.
        clusterManager = TencentClusterManager(this)
        // Returning true marks the click as handled.
        clusterManager.setOnMarkerClickListener { toggleInfoWindow(it); true }
        clusterManager.setOnClusterItemClickListener { toggleInfoWindow(it); true }
        clusterManager.setOnClusterClickListener { cluster ->
            if (spiderfyEnabled) {
                runAfterUpdate {
                    // The bounds enclose every item's position, so the camera zooms until the
                    // whole cluster is in view.
                    val builder = LatLngBounds.Builder()
                    cluster.items.forEach { builder.include(TencentLatLng(it.position.latitude, it.position.longitude)) }
                    // The 20 dp margin is converted to px and used on all four sides; the camera
                    // animates over 400 ms.
                    val padding = DensityUtils.toPx(context!!, 20)
                    map.animateCamera(
                        CameraUpdateFactory.newLatLngBoundsRect(builder.build(), padding, padding, padding, padding),
                        400,
                        null
                    )
                }
            }
            MapEventLogger.notifyClusterClick(
                mapParams.mapId,
                cluster.hashCode().toLong(),
                cluster.position,
                cluster.items.mapNotNull { it.model.id })
            true
        }
        // Callout taps report the item's model id or the marker's id.
        clusterManager.setOnClusterItemInfoWindowClickListener { MapEventLogger.notifyCalloutTap(mapParams.mapId, it.model.id) }
        clusterManager.setOnMarkerInfoWindowClickListener {
            MapEventLogger.notifyCalloutTap(mapParams.mapId, MarkerUtils.getMarkerId(it))
        }
    }

    override fun moveCameraTo(
        longitude: Double?,
        latitude: Double?,
        scale: Float?,
        bearing: Float?,
        skew: Float?
    ) {
        // With every argument null there is nothing to do, so no move is scheduled.
        if (longitude == null && latitude == null && scale == null && bearing == null && skew == null) {
            return
        }
        // A half-given coordinate is only logged; the move still runs and keeps the missing value
        // from the current camera.
        if (latitude != null && longitude == null || latitude == null && longitude != null) {
            Log.e(TAG, "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude")
        }
        // A centre change alone moves at once; anything else animates over 400 ms. A missing
        // coordinate or camera value is kept from the current camera.
        val animate = !((longitude != null || latitude != null) && scale == null && bearing == null && skew == null)
        runAfterUpdate(animate) {
            // The camera is read inside the deferred block, so missing values come from the camera
            // at run time, not at call time.
            val camera = map.cameraPosition
            val target = camera.target
            val update = CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    TencentLatLng(latitude ?: target.latitude, longitude ?: target.longitude),
                    scale?.coerceAtLeast(3F)?.coerceAtMost(20F) ?: camera.zoom,
                    skew ?: camera.tilt,
                    bearing?.let { normalizeBearing(it) } ?: camera.bearing
                )
            )
            if (animate) {
                map.animateCamera(update, 400, null)
            } else {
                map.moveCamera(update)
            }
        }
    }
}
