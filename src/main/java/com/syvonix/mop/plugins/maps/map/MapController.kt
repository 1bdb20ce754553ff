/*
 * Declares the shared map surface and fills in the SDK-neutral parts with default methods that
 * call the abstract, SDK-specific ones. updateParams is the main path. It merges new attributes
 * into mapParams, pushes each one to the map, and then either moves the camera or, before the map
 * has loaded, appends a CustomItem to pendingItems. Deferred work runs on handler through
 * runAfterUpdate, and releaseResources clears that handler and the lists of drawn objects.
 * Clustered markers live in clusterManager, which initClusterListeners must make before the style,
 * refresh and add methods use it.
 */
package com.syvonix.mop.plugins.maps.map

import android.os.Handler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils

/**
 * A map component's map, whatever SDK draws it (each provider's map fragment implements it): its
 * attributes, the SDK objects it drew (markers, lines, polygons, circles), its clustering, its
 * camera, switches and the page's custom callouts. [MapManager] keeps them by map id and the map
 * handlers (`AbstractMapHandler`) run the page's map tasks on them. What is the same for every
 * SDK (applying changed attributes, queueing camera moves until the map has loaded, handing
 * markers to clustering) is done here in terms of the SDK-specific members.
 *
 * A few states are offered under two names, a property and accessor functions (for example
 * [pendingItems] and [getCustomItems]/[setCustomItems]), each defined by the other: a map keeps one of
 * the two.
 */
interface MapController {

    /** A camera change asked before the map had loaded, made once it has. */
    class CustomItem(
        val longitude: Double?,
        val latitude: Double?,
        val scale: Float?,
        val rotate: Float?,
        val skew: Float?,
        val includePoints: List<LatLng>?
    )

    /**
     * The attributes the map holds now; updateParams writes every value it is given into it.
     */
    val mapParams: MapParams

    val finAppHomeActivity: FinAppHomeActivity

    /** The map handler the map's own attributes (includePoints) go through. */
    val mapContext: MapApi

    /** The SDK markers drawn for markers that join no cluster. */
    val markers: MutableList<out Any>

    /**
     * The SDK polylines drawn; releaseResources empties this list, as it does polygons and
     * circles.
     */
    val polylines: MutableList<out Any>

    val circles: MutableList<out Any>

    val polygons: MutableList<out Any>

    /** The main-thread handler of the map's deferred work. */
    val handler: Handler

    /**
     * Made by initClusterListeners; setClusterStyle, refreshMarkers and addClusterMarkers all use
     * it.
     */
    val clusterManager: ClusterManager<MyClusterItem, *, *>

    /** The user's last known position while location is shown. */
    var lastLocation: LatLng?
        get() = getCurrentPosition()
        set(value) = setCurrentPosition(value)

    fun getCurrentPosition(): LatLng? = lastLocation

    fun setCurrentPosition(position: LatLng?) {
        lastLocation = position
    }

    /** Whether a tap on a cluster spreads it (the camera fits its markers). */
    var spiderfyEnabled: Boolean
        get() = isClusterSpreadEnabled()
        set(value) = setClusterSpreadEnabled(value)

    fun isClusterSpreadEnabled(): Boolean = spiderfyEnabled

    fun setClusterSpreadEnabled(enabled: Boolean) {
        spiderfyEnabled = enabled
    }

    /** The page's custom callouts (cover views) of the markers, as last sent. */
    var calloutParams: List<CustomCalloutCoverParams>?
        get() = getCustomCallouts()
        set(value) = setCustomCallouts(value)

    fun getCustomCallouts(): List<CustomCalloutCoverParams>? = calloutParams

    fun setCustomCallouts(callouts: List<CustomCalloutCoverParams>?) {
        calloutParams = callouts
    }

    /** Whether the map has loaded (camera changes are made at once from then on). */
    val mapLoaded: Boolean
        get() = isMapLoaded()

    fun isMapLoaded(): Boolean = mapLoaded

    /** Camera changes waiting for the map to load. */
    var pendingItems: List<CustomItem>?
        get() = getCustomItems()
        set(value) = setCustomItems(value)

    fun getCustomItems(): List<CustomItem>? = pendingItems

    fun setCustomItems(customItems: List<CustomItem>?) {
        pendingItems = customItems
    }

    /** When the last marker animation (translateMarker, moveAlong) was started, in ms. */
    var timestamp: Long
        get() = getLastUpdateTime()
        set(value) = setLastUpdateTime(value)

    fun getLastUpdateTime(): Long = timestamp

    fun setLastUpdateTime(time: Long) {
        timestamp = time
    }

    /** Whether the map can be drawn on: by default once it has loaded. */
    fun isMapReady(): Boolean = mapLoaded

    /** The camera's rotation in degrees. */
    fun getBearing(): Float

    /**
     * Switches the own-position layer on or off.
     */
    fun setLocationEnabled(enable: Boolean)

    fun setScrollGesturesEnabled(enabled: Boolean)

    fun setRotateGesturesEnabled(enabled: Boolean)

    fun setTiltGesturesEnabled(enabled: Boolean)

    fun setZoomGesturesEnabled(enabled: Boolean)

    fun setCompassEnabled(enabled: Boolean)

    /** Shows the scale bar; a map without one (Google's) leaves it. */
    fun setScaleControlsEnabled(enabled: Boolean) {
    }

    fun setSatelliteEnabled(enabled: Boolean)

    fun setTrafficEnabled(enabled: Boolean)

    /** Shows or hides the map's labels and points of interest. */
    fun showMapText(show: Boolean)

    fun showBuildings(show: Boolean)

    /** Where the SDK's logo sits: 0 bottom left, 1 bottom centre, 2 bottom right. */
    fun setLogoPosition(position: Int = 0)

    fun setMinScale(scale: Float)

    fun setMaxScale(scale: Float)

    /** Moves the camera; a null value keeps that part of it. */
    fun moveCameraTo(longitude: Double?, latitude: Double?, scale: Float?, bearing: Float?, skew: Float?)

    /** Draws [markers] (clearing the old ones when [clear]); those that join clustering go to [clusterManager]. */
    fun updateMarkers(markers: List<Marker?>, clear: Boolean)

    fun updatePolylines(lines: List<Polyline?>, clear: Boolean)

    fun updatePolygons(polygons: List<Polygon?>, clear: Boolean)

    fun updateCircles(circles: List<Circle?>, clear: Boolean)

    /** Takes one SDK marker off the map. */
    fun removeMarker(marker: Any) {
        // Any other kind of object is left as it is.
        when (marker) {
            is com.amap.api.maps.model.Marker -> marker.remove()
            is com.google.android.gms.maps.model.Marker -> marker.remove()
            is com.baidu.mapapi.map.Marker -> marker.remove()
            is com.tencent.tencentmap.mapsdk.maps.model.Marker -> marker.remove()
        }
    }

    /** Makes [clusterManager] and hooks its listeners. */
    fun initClusterListeners()

    /** Applies the attributes the map was made with, once its view exists. */
    fun applyMapSettings() {
        // Clustering is set up first because the cluster methods below need clusterManager.
        initClusterListeners()
    }

    /** Keeps the page's custom callouts (updateNativeMapMarkers); the map redraws the shown ones. */
    fun updateCustomCallouts(params: List<CustomCalloutCoverParams>) {
        calloutParams = params
    }

    /**
     * The clusters' look (initMarkerCluster): the round count badge when [enableDefaultStyle], and
     * the grid cell size in dp; the markers are regrouped.
     */
    fun setClusterStyle(enableDefaultStyle: Boolean, gridSize: Int) {
        // Both settings change before the single regroup, so the regroup uses the new badge style
        // and cell size.
        clusterManager.clusterRenderer.defaultStyle = enableDefaultStyle
        clusterManager.algorithm.gridSize = gridSize
        clusterManager.cluster()
    }

    /** Regroups the clustered markers after markers came or went. */
    fun refreshMarkers() {
        clusterManager.cluster()
    }

    /** Drops the map's deferred work and the SDK objects it drew. */
    fun releaseResources() {
        // With a null token, every callback and message of this handler is removed, including
        // runAfterUpdate retries still waiting and the work they carry.
        handler.removeCallbacksAndMessages(null)
        pendingItems = null
        markers.clear()
        polylines.clear()
        polygons.clear()
        circles.clear()
    }

    /**
     * Before a marker is drawn (again) under its id: takes the SDK markers drawn earlier for the
     * ids of [markers] off the map.
     */
    fun setMarkers(markers: List<Marker?>) {
        // Null markers and markers without an id add nothing to the set.
        val ids = markers.mapNotNull { it?.id }.toSet()
        // Collected into a separate list first, so the removals below do not change this.markers
        // while it is being filtered. Example: new markers with ids 1 and 3, while SDK markers for
        // 1, 2 and 3 are drawn, take 1 and 3 off the map and leave 2.
        val old = this.markers.filter { MarkerUtils.getMarkerId(it) in ids }
        old.forEach {
            removeMarker(it)
            this.markers.remove(it)
        }
    }

    /** Hands the markers that join clustering to [clusterManager] and regroups. */
    fun addClusterMarkers(markers: List<Marker?>) {
        // Null entries are skipped; each marker is wrapped in a MyClusterItem.
        clusterManager.addItems(markers.filterNotNull().map { MyClusterItem(it) })
        clusterManager.cluster()
    }

    /**
     * Runs [run] once the map has loaded: at once when it has, else when it is ready (checked
     * again every 50 ms). An animated camera change ([animate]) is posted after the changes already
     * queued, so the animations follow each other.
     */
    fun runAfterUpdate(animate: Boolean = true, run: () -> Unit) {
        if (!isMapReady()) {
            // Retries with the same arguments. Example: a map that becomes ready 120 ms from now
            // is found ready on the third retry, about 150 ms in.
            handler.postDelayed({ runAfterUpdate(animate, run) }, 50)
        } else if (animate) {
            // Posted rather than run, so it comes after the messages already in the handler's
            // queue.
            handler.post(run)
        } else {
            // Without animation it runs at once, inside the retry when the map was not ready at
            // first.
            run()
        }
    }

    /**
     * Applies changed attributes (updateNativeMap): each given value replaces the kept one and
     * reaches the map; a camera change before the map has loaded waits in [pendingItems].
     */
    fun updateParams(newParams: MapParams) {
        // Each value is stored in mapParams before it reaches the map, so mapParams matches what
        // was last sent.
        val params = mapParams
        // In each gesture or switch line below, setting's value wins over the top-level one, and a
        // null setting value falls back to the top level. Example: setting.enableZoom false with
        // enableZoom true applies false.
        val setting = newParams.setting
        // A null value means no change: neither the kept value nor the map is touched.
        newParams.minScale?.let { params.minScale = it; setMinScale(it) }
        newParams.maxScale?.let { params.maxScale = it; setMaxScale(it) }
        (setting?.enableScroll ?: newParams.enableScroll)?.let { params.enableScroll = it; setScrollGesturesEnabled(it) }
        (setting?.enableZoom ?: newParams.enableZoom)?.let { params.enableZoom = it; setZoomGesturesEnabled(it) }
        (setting?.enableRotate ?: newParams.enableRotate)?.let { params.enableRotate = it; setRotateGesturesEnabled(it) }
        (setting?.enableOverlooking ?: newParams.enableOverlooking)?.let { params.enableOverlooking = it; setTiltGesturesEnabled(it) }
        (setting?.showCompass ?: newParams.showCompass)?.let { params.showCompass = it; setCompassEnabled(it) }
        (setting?.showScale ?: newParams.showScale)?.let { params.showScale = it; setScaleControlsEnabled(it) }
        (setting?.enableSatellite ?: newParams.enableSatellite)?.let { params.enableSatellite = it; setSatelliteEnabled(it) }
        (setting?.enableTraffic ?: newParams.enableTraffic)?.let { params.enableTraffic = it; setTrafficEnabled(it) }
        (setting?.showLocation ?: newParams.showLocation)?.let { params.showLocation = it; setLocationEnabled(it) }
        // Buildings and POI labels are read only from the top level, never from setting.
        newParams.enableBuilding?.let { params.enableBuilding = it; showBuildings(it) }
        newParams.enablePoi?.let { params.enablePoi = it; showMapText(it) }
        // Markers and overlays are passed with clear set to true, so they replace the drawn ones
        // instead of adding to them.
        newParams.markers?.let { params.markers = it; updateMarkers(it, true) }
        newParams.polyline?.let { params.polyline = it; updatePolylines(it, true) }
        newParams.polygons?.let { params.polygons = it; updatePolygons(it, true) }
        newParams.circles?.let { params.circles = it; updateCircles(it, true) }
        // The style is only stored here.
        newParams.style?.let { params.style = it }
        // rotate and skew follow the same setting-first rule.
        val rotate = setting?.rotate ?: newParams.rotate
        val skew = setting?.skew ?: newParams.skew
        // Camera values are stored whether or not the map has loaded.
        newParams.latitude?.let { params.latitude = it }
        newParams.longitude?.let { params.longitude = it }
        newParams.scale?.let { params.scale = it }
        rotate?.let { params.rotate = it }
        skew?.let { params.skew = it }
        val includePoints = newParams.includePoints
        if (!mapLoaded) {
            // Every call before load appends one item, even one whose camera values are all null;
            // a new list is built each time.
            pendingItems = (pendingItems ?: emptyList()) +
                CustomItem(newParams.longitude, newParams.latitude, newParams.scale, rotate, skew, includePoints)
            // Returning here means includePoints goes only into the queued item.
            return
        }
        // Once the map has loaded, the camera moves at once, and includePoints then fits the view
        // through mapContext.
        moveCameraTo(newParams.longitude, newParams.latitude, newParams.scale, rotate, skew)
        includePoints?.let { mapContext.includePoints(it) }
    }
}
