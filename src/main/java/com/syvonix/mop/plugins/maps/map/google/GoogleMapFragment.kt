/*
 * Hosts a Google Maps fragment that implements MapController: it turns MapParams and later
 * controller calls into camera moves, overlays, gesture and layer settings, and reports map events
 * to MapEventLogger under mapParams.mapId. newInstance packs both the GoogleMapOptions and the
 * MapParams into the fragment arguments. onCreateView requests the map, and onMapReady stores it
 * and runs applyMapSettings, which sets limits and layers, draws the first overlays and installs
 * the listeners. Google overlay handles are kept in the markers, polylines, circles and polygons
 * lists so an update with clear = true can remove them, while clustered markers live in
 * clusterManager. Because map and clusterManager are lateinit, anything touching them needs
 * onMapReady and initClusterListeners to have run first.
 */
package com.syvonix.mop.plugins.maps.map.google

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.GoogleClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventLogger
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.marker.addGoogleMarker
import com.syvonix.mop.plugins.maps.map.marker.updateMarkerIcon
import com.syvonix.mop.plugins.maps.map.util.normalizeBearing
import com.syvonix.mop.plugins.maps.map.navigation.ColorUtils
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.util.ext.dip2Px
import com.syvonix.mop.plugins.maps.util.ext.dp2px
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap

class GoogleMapFragment : SupportMapFragment(), MapController, OnMapReadyCallback {
    /**
     * Kept as a separate Lazy so releaseResources can call isInitialized() and avoid creating a
     * Handler only to clear it; handler below delegates to it.
     */
    private val handlerLazy = lazy { Handler() }

    /**
     * Set only in onMapReady, and isMapReady checks whether it is initialized; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var map: GoogleMap
    /**
     * Assigned in initClusterListeners; updateMarkers, updateCustomCallouts and the camera-idle
     * listener read it, so that method must run before them.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
    /**
     * Becomes true in the map-loaded callback through setMapLoaded; isMapLoaded returns it.
     */
    private var loaded = false
    private var lastUpdateTime = 0L
    /**
     * Tracks whether labels are shown; setSatelliteEnabled and showMapText both read it to choose
     * HYBRID (satellite with labels) or SATELLITE (satellite without labels).
     */
    private var poiEnabled = true
    private var clusterEnabled = false
    private var clusterSpreadEnabled = true
    /**
     * Filled by the my-location listener while location is enabled and reset to null when location
     * is disabled; setCurrentPosition can also overwrite it.
     */
    private var currentPosition: LatLng? = null
    /**
     * Camera items stored through setCustomItems, replayed once in the map-loaded callback and
     * then reset to null.
     */
    private var cameraUpdates: List<MapController.CustomItem>? = null
    private var customCallouts: List<CustomCalloutCoverParams>? = null

    /**
     * The cast throws if the host activity is absent or of another type.
     */
    override val finAppHomeActivity: FinAppHomeActivity by lazy { activity as FinAppHomeActivity }

    /**
     * Created on first use from the activity, which must be attached by then.
     */
    override val mapContext: GoogleMapApi by lazy { GoogleMapApi(activity!!, mapParams.mapId, this, null, null) }
    /**
     * Reads the MapParams that newInstance stored under "params"; it throws if the arguments or
     * that entry are missing.
     */
    override val mapParams: MapParams by lazy { arguments!!.getParcelable<MapParams>("params")!! }
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    override val polylines: MutableList<com.google.android.gms.maps.model.Polyline> by lazy { mutableListOf<com.google.android.gms.maps.model.Polyline>() }
    override val circles: MutableList<com.google.android.gms.maps.model.Circle> by lazy { mutableListOf<com.google.android.gms.maps.model.Circle>() }
    override val polygons: MutableList<com.google.android.gms.maps.model.Polygon> by lazy { mutableListOf<com.google.android.gms.maps.model.Polygon>() }
    override val handler: Handler by handlerLazy

    companion object {
        /**
         * Options are built from params first; the bundle that SupportMapFragment.newInstance
         * produces for them is reused so the base class finds its options, and params is added
         * under the key mapParams reads.
         */
        fun newInstance(params: MapParams): GoogleMapFragment {
            val fragment = GoogleMapFragment()
            val options = fragment.createMapOptions(params)
            val arguments = SupportMapFragment.newInstance(options).arguments!!
            arguments.putParcelable("params", params)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requests the map asynchronously; onMapReady runs later with it, so nothing here may
        // touch map.
        this.getMapAsync(this)
        return super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )
    }

    /**
     * The map must be stored before applyMapSettings, since every step there reads it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        applyMapSettings()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Called without arguments, so the gravity comes from the default declared in
        // MapController.
        this.setLogoPosition()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // setLocationEnabled writes to the lateinit map, so this guard skips it when the view is
        // torn down before onMapReady.
        if (isMapReady()) {
            setLocationEnabled(false)
        }
    }

    override fun releaseResources() {
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        // clusterManager is lateinit; release runs only if initClusterListeners assigned it.
        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }
        super.releaseResources()
    }

    override fun getCustomItems(): List<MapController.CustomItem>? {
        return cameraUpdates
    }

    override fun isMapLoaded(): Boolean {
        return loaded
    }

    fun setMapLoaded(v:Boolean){
        loaded = v
    }

    fun createMapOptions(params: MapParams): GoogleMapOptions {
        return GoogleMapOptions().apply {
            // Each value prefers params.setting, then the top-level field of params, then a
            // default; e.g. setting.rotate = null and rotate = 90f gives normalizeBearing(90f).
            val tempRotation = normalizeBearing(params.setting?.rotate ?: params.rotate ?: 0f)
            val tempSkew = params.setting?.skew ?: params.skew ?: 0f
            // latitude and longitude are force-unwrapped, so params without them throw here; zoom
            // falls back to 16 when scale is null.
            val cameraPositionBuilder = CameraPosition.Builder()
                .target(com.google.android.gms.maps.model.LatLng(params.latitude!!, params.longitude!!))
                .zoom(params.scale ?: 16f)
                .bearing(tempRotation)
                .tilt(tempSkew)
            camera(cameraPositionBuilder.build())
            val enableOverlooking = params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
            val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
            val isScrollEnabled = params.setting?.enableScroll ?: params.enableScroll ?: true
            val isRotateEnabled = params.setting?.enableRotate ?: params.enableRotate ?: false
            // Zoom buttons are turned off. Tilt and rotate gestures default to off, and zoom and
            // scroll default to on.
            tiltGesturesEnabled(enableOverlooking)
                .zoomGesturesEnabled(enableZoom)
                .zoomControlsEnabled(false)
                .scrollGesturesEnabled(isScrollEnabled)
                .rotateGesturesEnabled(isRotateEnabled)

        }
    }

    @SuppressLint("MissingPermission")
    override fun applyMapSettings() {
        super.applyMapSettings()
        map.uiSettings.isMyLocationButtonEnabled = false
        // Both zoom limits are clamped to 3..20, so minScale 1 becomes 3 and maxScale 25 becomes
        // 20.
        var minScale = mapParams.minScale ?: 3f
        if (minScale < 3f) {
            minScale = 3f
        }
        if (minScale > 20f) {
            minScale = 20f
        }
        map.setMinZoomPreference(minScale)
        var maxScale = mapParams.maxScale ?: 20f
        if (maxScale < 3f) {
            maxScale = 3f
        }
        if (maxScale > 20) {
            maxScale = 20f
        }
        map.setMaxZoomPreference(maxScale)
        // Traffic, compass and location read setting first, then the top-level field; buildings
        // read only the top-level enableBuilding, defaulting to true.
        map.isTrafficEnabled = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.isBuildingsEnabled = mapParams.enableBuilding ?: true
        map.uiSettings.isCompassEnabled = mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
        setLocationEnabled(mapParams.setting?.showLocation ?: mapParams.showLocation ?: false)
        // The first overlays are drawn with clear = true. updateMarkers reads clusterManager, so
        // initClusterListeners must have run before this point.
        mapParams.circles?.let { updateCircles(it, true) }
        mapParams.polygons?.let { updatePolygons(it, true) }
        mapParams.polyline?.let { updatePolylines(it, true) }
        mapParams.markers?.let { updateMarkers(it, true) }
        // poiEnabled starts true, so with both options set, setSatelliteEnabled(true) picks HYBRID
        // and showMapText(false) then turns HYBRID into SATELLITE and hides labels. With satellite
        // off and POI off, only the label style is applied and the type stays NORMAL.
        var enableSatellite: Boolean = (mapParams.setting?.enableSatellite ?: mapParams.enableSatellite) ?: false
        var enablePoi: Boolean = mapParams.enablePoi ?: true
        if (enableSatellite) {
            setSatelliteEnabled(true)
        }
        if (!enablePoi) {
            showMapText(false)
        }

        // Runs once the map has finished loading, and only while the host activity is neither
        // finishing nor destroyed.
        map.setOnMapLoadedCallback {
            activity?.run {
                if (!isFinishing && !isDestroyed) {
                    setMapLoaded(true)
                    mapParams.includePoints?.let {
                        mapContext.includePoints(it)
                    }
                    // Replays camera items stored before load, each also fitting its own
                    // includePoints, then clears the list so they are not replayed; the updated
                    // event fires after all of them.
                    getCustomItems()?.forEach { item ->
                        moveCameraTo(
                                item.longitude,
                                item.latitude,
                                item.scale,
                                item.rotate,
                                item.skew
                        )
                        item.includePoints?.let {
                            mapContext.includePoints(it)
                        }
                    }

                    setCustomItems(null)
                    MapEventLogger.notifyUpdated(mapParams.mapId)
                }
            }
        }
        // Taps are reported with longitude before latitude, the order every MapEventLogger call
        // here uses.
        map.setOnMapClickListener {
            MapEventLogger.notifyTap(
                    mapParams.mapId,
                    it.longitude,
                    it.latitude
            )
        }
        // The start of a movement is reported with true and no camera data; its end is reported by
        // reportCameraState with false.
        map.setOnCameraMoveStartedListener {
            MapEventLogger.notifyRegionChange(mapParams.mapId, true)
        }
        // Reads bearing, tilt, zoom, the center and the southwest and northeast corners of the
        // visible bounds from the current camera and projection, and reports them as a finished
        // region change.
        val reportCameraState: () -> Unit = {
            val cameraPosition = map.cameraPosition
            val bearing = normalizeBearing(cameraPosition.bearing)
            val centerTarget = cameraPosition.target
            val projection = map.projection
            val sw = projection.visibleRegion.latLngBounds.southwest
            val ne = projection.visibleRegion.latLngBounds.northeast
            MapEventLogger.notifyRegionChange(
                    mapParams.mapId,
                    false,
                    null,
                    bearing,
                    cameraPosition.tilt,
                    cameraPosition.zoom,
                    centerTarget.longitude,
                    centerTarget.latitude,
                    sw.longitude,
                    sw.latitude,
                    ne.longitude,
                    ne.latitude
            )
        }
        map.setOnCameraMoveCanceledListener {
            reportCameraState()
        }
        // The cluster manager reacts to the new camera before the region is reported.
        map.setOnCameraIdleListener {
            clusterManager.onCameraIdle()
            reportCameraState()
        }
        map.setOnMyLocationClickListener {
            MapEventLogger.notifyAnchorPointTap(
                    mapParams.mapId,
                    it.longitude,
                    it.latitude
            )
        }
        map.setOnPoiClickListener {
            val latLng = it.latLng
            MapEventLogger.notifyPoiTap(
                    mapParams.mapId,
                    it.name,
                    latLng.longitude,
                    latLng.latitude
            )
        }
        // The model's isInfoWindowShown flag is reset in a message posted to handler;
        // dispatchMarkerClick reads that flag to decide whether to open the window again.
        map.setOnInfoWindowCloseListener {
            MarkerUtils.findModelMarker(it)?.also { marker ->
                handler.post {
                    marker.isInfoWindowShown = false
                }
            }
        }
    }

    override fun isClusterSpreadEnabled(): Boolean {
        return clusterSpreadEnabled
    }

    override fun setClusterSpreadEnabled(enabled: Boolean) {
        clusterSpreadEnabled = enabled
    }

    override fun setSatelliteEnabled(enabled: Boolean) {
        // Satellite with labels uses HYBRID, satellite without labels uses SATELLITE, and
        // disabling gives NORMAL. The type is written only when it differs.
        val mapType = if (enabled) if (poiEnabled) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
        if (map.mapType != mapType) {
            map.mapType = mapType
        }
    }

    override fun showMapText(enabled: Boolean) {
        // A call with the current value does nothing.
        if (enabled != poiEnabled) {
            poiEnabled = enabled
            if (enabled) {
                // Clearing the custom style brings labels back, and a SATELLITE map is switched to
                // HYBRID so labels show over the imagery.
                map.setMapStyle(null)
                if (map.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    map.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
            } else {
                // The style hides all text labels plus the POI, road and transit icons; a HYBRID
                // map drops to SATELLITE, which has no labels.
                val styleJson = "[{\"elementType\":\"labels.text\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"poi\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"road\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"transit\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]}]"
                map.setMapStyle(MapStyleOptions(styleJson))
                if (map.mapType == GoogleMap.MAP_TYPE_HYBRID) {
                    map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
            }
        }
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        // This and the gesture setters below write to uiSettings only when the value changes.
        if (map.uiSettings.isScrollGesturesEnabled != enabled) {
            map.uiSettings.isScrollGesturesEnabled = enabled
        }
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isZoomGesturesEnabled != enabled) {
            map.uiSettings.isZoomGesturesEnabled = enabled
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

    override fun setCustomItems(customItems: List<MapController.CustomItem>?) {
        cameraUpdates = customItems
    }

    override fun getBearing(): Float {
        if (!isMapReady()) {
            return 0f
        }
        // Before onMapReady it returns 0 instead of touching map.
        return normalizeBearing(map.cameraPosition.bearing)
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        if (map.isTrafficEnabled != enabled) {
            map.isTrafficEnabled = enabled
        }
    }

    override fun updateMarkers(markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>, clear: Boolean) {
        // With clear, every Google marker this fragment created is removed. An empty list with
        // clear = true therefore just removes all markers, since the method returns right after.
        if (clear) {
            this.markers.forEach { it.remove() }
            this.markers.clear()
            // The cluster items are cleared too. Re-clustering only runs when the algorithm still
            // held items.
            if (clusterManager.algorithm.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.cluster()
                clusterManager.refreshClusters()
            }
        }
        if (markers.isEmpty()) {
            return
        }
        // Markers with joinCluster go to the cluster manager and the rest are added one by one,
        // with nulls skipped. E.g. [A(joinCluster), null, B] gives clusterMarkers [A] and
        // singleMarkers [null, B], so only B goes through addMarkerModel.
        val clusterMarkers = mutableListOf<com.syvonix.mop.plugins.maps.map.model.Marker>()
        for (m in markers) {
            if (m != null && m.joinCluster) {
                clusterMarkers.add(m)
            }
        }
        val singleMarkers = markers.toMutableList()
        singleMarkers.removeAll(clusterMarkers)
        singleMarkers.forEach { m ->
            if (m == null) {
                return@forEach
            }
            addMarkerModel(m)
        }
        if (clusterMarkers.isNotEmpty()) {
            addClusterMarkers(clusterMarkers)
        }
    }

    override fun setCustomCallouts(callouts: List<CustomCalloutCoverParams>?) {
        customCallouts = callouts
    }

    override fun getCustomCallouts(): List<CustomCalloutCoverParams>? {
        return customCallouts
    }

    override fun updateCustomCallouts(callouts: List<CustomCalloutCoverParams>) {
        // Walks both the directly added markers and the cluster manager's marker collection,
        // skipping markers without a model. Where hasCallout is false, an open window with a
        // customCallout is hidden and shown again so it redraws; otherwise updateMarkerIcon
        // rebuilds the icon.
        super.updateCustomCallouts(callouts)
        if (!isMapReady()) {
            return
        }
        (markers + clusterManager.markerCollection.markers).forEach { marker ->
            val model = MarkerUtils.findModelMarker(marker) ?: return@forEach
            if (!MarkerUtils.hasCallout(model)) {
                if (marker.isInfoWindowShown && model.customCallout != null) {
                    marker.hideInfoWindow()
                    marker.showInfoWindow()
                }
            } else {
                updateMarkerIcon(this@GoogleMapFragment, model, marker)
            }
        }
    }

    private fun dispatchMarkerClick(marker: Marker) {
        // Clicks on markers without a model are ignored and not reported. The window opens only if
        // hasCallout is false, the model is not marked shown and it has a customCallout, callout
        // or title; the tap is reported either way.
        val model = MarkerUtils.findModelMarker(marker) ?: return
        if (!MarkerUtils.hasCallout(model) && !model.isInfoWindowShown
                && (model.customCallout != null || model.callout != null || model.title != null)) {
            marker.showInfoWindow()
            model.isInfoWindowShown = true
        }
        MapEventLogger.notifyMarkerTap(mapParams.mapId, MarkerUtils.getMarkerId(marker))
    }

    override fun moveCameraTo(
        longitude: Double?,
        latitude: Double?,
        scale: Float?,
        rotation: Float?,
        skew: Float?
    ) {
        // A call with every argument null does nothing. hasLatLng is true when either coordinate
        // is given; a lone coordinate is logged below but still used, with the other taken from
        // the current target.
        val hasLatLng = latitude != null || longitude != null
        val hasScale = scale != null
        val hasRotation = rotation != null
        val hasSkew = skew != null
        if (!hasLatLng && !hasScale && !hasRotation && !hasSkew) {
            return
        }

        val bearing = rotation?.let {
            normalizeBearing(it)
        }
        // Zoom is clamped to 3..20, so scale 25 becomes 20 and 1.5 becomes 3.
        val zoom = if (scale != null) {
            var zoom = scale
            if (zoom < 3f) {
                zoom = 3f
            }
            if (zoom > 20) {
                zoom = 20f
            }
            zoom
        } else {
            null
        }
        if (latitude != null && longitude == null || latitude == null && longitude != null) {
            Log.e(
                    "GoogleMapFragment",
                    "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude"
            )
        }
        when {
            (hasLatLng && hasScale && !hasRotation && !hasSkew) -> {
                // Position plus zoom animates over 400 ms. target is lazy, so the camera is read
                // only if a coordinate is missing; zoom!! holds because hasScale is true in this
                // branch.
                runAfterUpdate {
                    zoom!!
                    val target by lazy {
                        map.cameraPosition.target
                    }
                    val lat = latitude ?: target.latitude
                    val lng = longitude ?: target.longitude
                    val update = CameraUpdateFactory.newLatLngZoom(
                            com.google.android.gms.maps.model.LatLng(lat, lng), zoom
                    )
                    map.animateCamera(update, 400, null)
                }
            }
            (hasLatLng && !hasScale && !hasRotation && !hasSkew) -> {
                // Position alone moves without animation, and runAfterUpdate receives false here,
                // unlike in the other branches.
                runAfterUpdate(false) {
                    val target by lazy {
                        map.cameraPosition.target
                    }
                    val lat = latitude ?: target.latitude
                    val lng = longitude ?: target.longitude
                    val update = CameraUpdateFactory.newLatLng(
                            com.google.android.gms.maps.model.LatLng(lat, lng)
                    )
                    map.moveCamera(update)
                }
            }
            (!hasLatLng && hasScale && !hasRotation && !hasSkew) -> {
                // Zoom alone animates around the current center.
                runAfterUpdate {
                    zoom!!
                    val update = CameraUpdateFactory.zoomTo(
                            zoom
                    )
                    map.animateCamera(update, 400, null)
                }
            }
            else -> {
                // Any rotation or skew lands here, and missing fields keep the camera's values:
                // rotation 90 alone keeps center, zoom and tilt and sets the bearing to
                // normalizeBearing(90).
                runAfterUpdate {
                    val cameraPosition by lazy {
                        map.cameraPosition
                    }
                    val lat = latitude ?: cameraPosition.target.latitude
                    val lng = longitude ?: cameraPosition.target.longitude
                    val target = com.google.android.gms.maps.model.LatLng(lat, lng)
                    val z = zoom ?: cameraPosition.zoom
                    val t = skew ?: cameraPosition.tilt
                    val b = bearing ?: cameraPosition.bearing
                    val update = CameraUpdateFactory.newCameraPosition(
                            CameraPosition(target, z, t, b)
                    )
                    map.animateCamera(update, 400, null)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun setLocationEnabled(enabled: Boolean) {
        // The listener ignores fixes whose latitude or longitude is exactly 0.0, keeping the
        // previous position.
        if (enabled) {
            map.setOnMyLocationChangeListener {
                if (it.latitude != 0.0 && it.longitude != 0.0) {
                    currentPosition = LatLng(it.latitude, it.longitude)
                }
            }
            map.isMyLocationEnabled = true
        } else {
            // Disabling clears the stored position and detaches the listener so nothing refills
            // it.
            currentPosition = null
            map.setOnMyLocationChangeListener(null)
            map.isMyLocationEnabled = false
        }
    }

    private fun addMarkerModel(marker: com.syvonix.mop.plugins.maps.map.model.Marker): Marker {
        // setMarkers receives the model before the Google marker is created, and the result is
        // kept in markers so a later clear removes it.
        setMarkers(listOf(marker))
        val gMarker = addGoogleMarker(this, marker)
        markers.add(gMarker)
        return gMarker
    }

    private fun addPolyline(polyline: Polyline?) {
        // Null lines and lines without points are skipped.
        if (polyline?.points == null) {
            return
        }
        // Width defaults to 3, negatives become 0, and the value is converted with dip2Px, which
        // needs an attached context.
        val width = (polyline.width ?: 3f).coerceAtLeast(0f)
        val options = PolylineOptions()
                .addAll(polyline.points.map { com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude) })
                .jointType(JointType.ROUND)
                .startCap(RoundCap())
                .endCap(RoundCap())
                .color(ColorUtils.parseColor(polyline.color, 0xFF333333))
                .width(context!!.dip2Px(width).toFloat())
                .zIndex(polyline.zIndex ?: 0f)
        val gPolyline = map.addPolyline(options)
        polylines.add(gPolyline)
    }

    /**
     * With clear, every line added earlier through addPolyline is removed first; addPolyline skips
     * the null entries.
     */
    override fun updatePolylines(lines: List<Polyline?>, clear: Boolean) {
        if (clear) {
            polylines.forEach { it.remove() }
            polylines.clear()
        }
        lines.forEach { line ->
            addPolyline(line)
        }
    }

    @SuppressLint("MissingPermission")
    override fun updateCircles(circles: List<Circle?>, clear: Boolean) {
        if (clear) {
            this.circles.forEach { it.remove() }
            this.circles.clear()
        }
        // Null circles are skipped, and stroke width is handled as for polylines; CircleOptions
        // takes the radius in meters.
        circles.forEach {
            if (it == null) {
                return@forEach
            }
            val width = (it.strokeWidth ?: 3f).coerceAtLeast(0f)
            val options = CircleOptions()
                    .center(com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude))
                    .strokeColor(ColorUtils.parseColor(it.color, 0xFF333333))
                    .fillColor(ColorUtils.parseColor(it.fillColor, 0L))
                    .radius(it.radius.toDouble())
                    .strokeWidth(context!!.dip2Px(width).toFloat())
                    .zIndex(it.zIndex ?: 0f)
            val gCircle = map.addCircle(options)
            this.circles.add(gCircle)
        }
    }

    @SuppressLint("MissingPermission")
    override fun updatePolygons(polygons: List<Polygon?>, clear: Boolean) {
        if (clear) {
            this.polygons.forEach { it.remove() }
            this.polygons.clear()
        }
        polygons.forEach {
            // Null polygons and polygons without points are skipped, and stroke width gets the
            // same default and clamp as polylines.
            if (it?.points == null) {
                return@forEach
            }
            val width = (it.strokeWidth ?: 3f).coerceAtLeast(0f)
            val options = PolygonOptions()
                    .addAll(it.points.map { p ->
                        com.google.android.gms.maps.model.LatLng(
                                p.latitude,
                                p.longitude
                        )
                    })
                    .strokeJointType(JointType.ROUND)
                    .strokeWidth(context!!.dip2Px(width).toFloat())
                    .strokeColor(ColorUtils.parseColor(it.strokeColor, 0xFF333333))
                    .fillColor(ColorUtils.parseColor(it.fillColor, 0L))
                    .zIndex(it.zIndex ?: 0f)
            val gPolygon = map.addPolygon(options)
            this.polygons.add(gPolygon)
        }
    }

    override fun getCurrentPosition(): LatLng? {
        return currentPosition
    }

    override fun setCurrentPosition(position: LatLng?) {
        currentPosition = position
    }

    override fun getLastUpdateTime(): Long {
        return lastUpdateTime
    }

    override fun setLastUpdateTime(time: Long) {
        lastUpdateTime = time
    }

    fun isClusterEnabled(): Boolean {
        return clusterEnabled
    }

    fun setClusterEnabled(clusterEnabled: Boolean) {
        this.clusterEnabled = clusterEnabled
    }

    fun setCameraMoveEnabled(v: Boolean){

    }

    override fun initClusterListeners() {
        // Must run before anything reads clusterManager. Every click listener below returns true,
        // which consumes the click.
        clusterManager = GoogleClusterManager(this)
        // Plain and clustered single markers both go through dispatchMarkerClick.
        clusterManager.setOnMarkerClickListener {
            FLog.d("GoogleMapFragment", "点击不参与聚合的marker")
            dispatchMarkerClick(it)
            return@setOnMarkerClickListener true
        }

        clusterManager.setOnClusterItemClickListener {
            FLog.d("GoogleMapFragment", "点击参与聚合的单个marker")
            dispatchMarkerClick(it)
            return@setOnClusterItemClickListener true
        }
        clusterManager.setOnClusterClickListener { cluster ->
            FLog.d("GoogleMapFragment", "点击聚合族marker")
            // With spreading on, the camera animates to the bounds of the cluster's items with 20
            // dp padding; the click is reported either way.
            if (isClusterSpreadEnabled()) {
                runAfterUpdate {
                    FLog.d("GoogleMapFragment", "聚合族marker散开")
                    val builder = LatLngBounds.Builder()
                    for (item in cluster.items) {
                        val p = item.position
                        builder.include(com.google.android.gms.maps.model.LatLng(p.latitude, p.longitude))
                    }
                    val bounds = builder.build()
                    map.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    bounds, context!!.dp2px(20)
                            ),
                            400,
                            null
                    )
                }
            }
            // The cluster's hashCode is sent as its id, and items whose model id is null are left
            // out of the id list.
            MapEventLogger.notifyClusterClick(
                    mapParams.mapId,
                    cluster.hashCode().toLong(),
                    cluster.position,
                    cluster.items.mapNotNull { it.model.id }
            )
            return@setOnClusterClickListener true
        }
        // Callout taps send the model id for clustered items and getMarkerId for plain markers.
        clusterManager.setOnClusterItemInfoWindowClickListener {
            FLog.d("GoogleMapFragment", "点击参与聚合的单个marker Info window")
            MapEventLogger.notifyCalloutTap(
                    mapParams.mapId,
                    it.model.id
            )
        }
        clusterManager.setOnMarkerInfoWindowClickListener {
            FLog.d("GoogleMapFragment", "点击不参与聚合的marker Info window")
            MapEventLogger.notifyCalloutTap(
                    mapParams.mapId,
                    MarkerUtils.getMarkerId(it)
            )
        }
    }

    /**
     * Clears the parent-alignment rules on the watermark, then gravity 0 pins it bottom-start, 1
     * bottom-center and 2 bottom-end; other values add no rule. Nothing happens if the view is
     * missing or lacks RelativeLayout params.
     */
    override fun setLogoPosition(gravity: Int) {
        val watermark = this.view?.findViewWithTag<View>("GoogleWatermark")
        (watermark?.layoutParams as? RelativeLayout.LayoutParams)?.let {
            it.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            it.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
            it.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            it.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            it.addRule(RelativeLayout.ALIGN_PARENT_END, 0)
            it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
            when (gravity) {
                0 -> {
                    it.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                    it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                }
                1 -> {
                    it.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                    it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                }
                2 -> {
                    it.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                    it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                }
            }
            watermark?.requestLayout()
        }
    }

    /**
     * Uses the same 3..20 clamp as applyMapSettings, e.g. 22 becomes 20; the preference is set
     * only when it differs from map.maxZoomLevel.
     */
    override fun setMaxScale(maxZoom: Float) {
        var maxZoom = maxZoom
        if (maxZoom < 3f) {
            maxZoom = 3f
        }
        if (maxZoom > 20) {
            maxZoom = 20f
        }
        if (map.maxZoomLevel != maxZoom) {
            map.setMaxZoomPreference(maxZoom)
        }
    }

    /**
     * Uses the same 3..20 clamp, e.g. 2 becomes 3; the preference is set only when it differs from
     * map.minZoomLevel.
     */
    override fun setMinScale(minZoom: Float) {
        var minZoom = minZoom
        if (minZoom < 3f) {
            minZoom = 3f
        }
        if (minZoom > 20) {
            minZoom = 20f
        }
        if (map.minZoomLevel != minZoom) {
            map.setMinZoomPreference(minZoom)
        }
    }

    override fun showBuildings(enabled: Boolean) {
        map.isBuildingsEnabled = enabled
    }

    override fun setCompassEnabled(enabled: Boolean) {
        if (map.uiSettings.isCompassEnabled != enabled) {
            map.uiSettings.isCompassEnabled = enabled
        }
    }

    /**
     * True only after onMapReady has stored the map.
     */
    override fun isMapReady(): Boolean {
        return this::map.isInitialized
    }

}
