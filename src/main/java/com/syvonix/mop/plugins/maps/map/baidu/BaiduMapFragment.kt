/*
 * Hosts a Baidu map inside a fragment and drives it from MapParams and from MapController calls.
 * Factory.create sets the SDK privacy flags and coordinate type before it builds the fragment.
 * onCreateView then swaps in a TextureMapView built from the params, and may redirect its
 * rendering to a caller-supplied Surface. onViewCreated applies the settings and the initial
 * overlays, and registers the map listeners that report taps, POI taps, region changes and cluster
 * clicks through MapEventLogger. Markers, polylines, circles and polygons are tracked in lists so
 * that later update calls with clear set can remove them. Location display runs one LocationClient
 * at a time, which feeds lastLocation and the map's location layer.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.platform.comapi.map.MapTextureView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.LocationChecker
import com.syvonix.mop.plugins.maps.map.MapApi
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.cluster.BaiduClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventLogger
import com.syvonix.mop.plugins.maps.map.marker.addMarker
import com.syvonix.mop.plugins.maps.map.marker.refreshIcon
import com.syvonix.mop.plugins.maps.map.marker.showCallout
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.navigation.ColorUtils
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.util.display.DensityUtils
import java.util.ArrayList
import java.util.Locale
import kotlin.math.max

@Suppress("DEPRECATION")
class BaiduMapFragment : SupportMapFragment(), MapController {
    /**
     * Read lazily from the "params" argument; both !! throw if the fragment was not built through
     * create or the bundle lacks params.
     */
    override val mapParams: MapParams by lazy { arguments!!.getParcelable<MapParams>("params")!! }
    override val finAppHomeActivity: FinAppHomeActivity by lazy { activity as FinAppHomeActivity }
    override val mapContext: MapApi by lazy {
        // The two trailing arguments are passed as null here.
        BaiduMapApi(activity!!, mapParams.mapId, this, null, null)
    }

    /**
     * Overlays added by this fragment. The update methods remove and empty these lists when called
     * with clear set, so overlays created elsewhere are never removed by them.
     */
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    override val polylines: MutableList<com.baidu.mapapi.map.Polyline> by lazy { mutableListOf<com.baidu.mapapi.map.Polyline>() }
    override val circles: MutableList<com.baidu.mapapi.map.Circle> by lazy { mutableListOf<com.baidu.mapapi.map.Circle>() }
    override val polygons: MutableList<com.baidu.mapapi.map.Polygon> by lazy { mutableListOf<com.baidu.mapapi.map.Polygon>() }
    /**
     * Kept as a Lazy object so releaseResources can test isInitialized and avoid creating a
     * Handler only to clear it.
     */
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    override val handler: Handler by handlerLazy
    /**
     * Holds at most one client at a time; setLocationEnabled stops and nulls it before
     * startLocation replaces it.
     */
    private var locationClient: LocationClient? = null
    /**
     * Assigned only by initClusterListeners. updateMarkers, updateCustomCallouts and the
     * status-change listener read it unguarded, so that method must run first or they throw
     * UninitializedPropertyAccessException.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>

    companion object Factory {
        // Each SDK call sits in its own try/catch on Throwable, so a failure in one still lets the
        // later ones run and the fragment is returned regardless. CoordType.valueOf throws if the
        // configured name matches no enum constant, and that throw is swallowed as well.
        fun create(context: Context, params: MapParams, surface: Surface?): BaiduMapFragment {
            val mapPrivacyAgreed = InitializerUtils.isMapPrivacyAgreed(context)
            val locationPrivacyAgreed = InitializerUtils.isLocationPrivacyAgreed(context)

            try {
                SDKInitializer.setAgreePrivacy(context.applicationContext, mapPrivacyAgreed)
            } catch (e: Throwable) {
                // Ignored
            }
            try {
                LocationClient.setAgreePrivacy(locationPrivacyAgreed)
            } catch (e: Throwable) {
                // Ignored
            }
            try {
                SDKInitializer.initialize(context.applicationContext)
                SDKInitializer.setCoordType(CoordType.valueOf(InitializerUtils.getCoordType(context)))
            } catch (e: Throwable) {
                // Ignored
            }
            return BaiduMapFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("params", params)
                    // The Surface is optional; onCreateView checks for it to decide between a
                    // plain map view and offscreen rendering.
                    if (surface != null) {
                        putParcelable("surface", surface)
                    }
                }
            }
        }
    }

    /**
     * The zoom passed to the SDK is scale plus one, with a default scale of 16, so scale 14 gives
     * zoom 15 and no scale gives 17. Overlook is the negated skew. The rotation goes through
     * MarkerUtils.reverseAngle, the same conversion used in moveCameraTo and getBearing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val opt = createMapOptions(mapParams)
        val mapView = TextureMapView(context, opt)
        // 用自建的 TextureMapView 替换父类中的地图视图
        for (field in javaClass.superclass!!.declaredFields) {
            if (field.type == TextureMapView::class.java) {
                field.isAccessible = true
                field.set(this, mapView)
                field.isAccessible = false
                break
            }
        }

        // Values in params.setting take precedence over the top-level fields of the same name; the
        // same pattern is used throughout.
        val rotate = mapParams.setting?.rotate ?: mapParams.rotate
        val rad = MarkerUtils.reverseAngle(rotate?.toFloat() ?: 0f)

        val skew = mapParams.setting?.skew ?: mapParams.skew
        mapView.map.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder().target(
                    com.baidu.mapapi.model.LatLng(
                        mapParams.latitude!!,
                        mapParams.longitude!!
                    )
                ).zoom((mapParams.scale?.toFloat() ?: 16f) + 1).rotate(rad)
                    .overlook(0 - (skew ?: 0f)).build()
            )
        )
        // Without a "surface" argument the map view is returned directly and shown as a normal
        // view.
        val windowSurface = arguments!!.getParcelable<Surface>("surface") ?: return mapView
        val factory = EglWindowSurfaceFactory(windowSurface)

        // 让地图渲染到传入的 Surface 上
        for (i in 0 until mapView.childCount) {
            // Only MapTextureView children are patched. The factory goes into the first field of
            // type EGLWindowSurfaceFactory declared on the child's superclass.
            val v = mapView.getChildAt(i) as? MapTextureView ?: continue
            for (field in v.javaClass.superclass!!.declaredFields) {
                if (field.type == GLSurfaceView.EGLWindowSurfaceFactory::class.java) {
                    field.isAccessible = true
                    field.set(v, factory)
                    field.isAccessible = false
                    break
                }
            }
        }
        // dispatchTouchEvent returns false, so no touch reaches the map in this mode. With alpha 0
        // and a transparent background, the view itself shows nothing on screen.
        val layout = object : OnDrawListenLayout(context!!) {
            override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
                return false
            }
        }
        mapView.setBackgroundColor(Color.TRANSPARENT)
        mapView.alpha = 0F
        layout.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return layout
    }

    override var mapLoaded = false
    /**
     * Camera moves queued before the map finished loading; the load callback replays them in order
     * and then sets this to null.
     */
    override var pendingItems: List<MapController.CustomItem>? = null
    override var timestamp: Long = 0L
    var gesturesEnabled: Boolean = false
    override var spiderfyEnabled: Boolean = true
    /**
     * releaseResources runs after super.onDestroy, so the handler and cluster manager are released
     * after the base class has destroyed the map.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    /**
     * Disabling location here stops the LocationClient and clears lastLocation whenever the view
     * goes away.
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
     * Each step is guarded so that releasing twice, or before setup, does not create or touch
     * uninitialised members.
     */
    override fun releaseResources() {
        if (handlerLazy.isInitialized()) handler.removeCallbacksAndMessages(null)
        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }
        super.releaseResources()
    }

    override var lastLocation: LatLng? = null
    /**
     * Zoom limits follow the scale+1 rule. A value below 3 becomes 4, and any other value is
     * capped at 20 and then raised by one. For example, maxScale 25 gives 21, 10 gives 11 and 2
     * gives 4. Overlays are added with clear set, which replaces anything this fragment tracked
     * before.
     */
    override fun applyMapSettings() {
        super.applyMapSettings()
        baiduMap.apply {
            setMaxAndMinZoomLevel(
                if ((mapParams.maxScale ?: 20f) < 3f) 4f else (if ((mapParams.maxScale ?: 20f) > 20f) 20f else (mapParams.maxScale ?: 20f)) + 1f,
                if ((mapParams.minScale ?: 3f) < 3f) 4f else (if ((mapParams.minScale ?: 3f) > 20f) 20f else (mapParams.minScale ?: 3f)) + 1f
            )
            setTrafficEnabled(mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false)
            isBuildingsEnabled = mapParams.enable3D ?: false
            setZoomGesturesEnabled(mapParams.setting?.enableZoom ?: mapParams.enableZoom ?: true)
            setLocationVisible(mapParams.setting?.showLocation ?: mapParams.showLocation ?: false)
            mapParams.circles?.let {
                updateCircles(it, true)
            }
            mapParams.polygons?.let {
                updatePolygons(it, true)
            }
            mapParams.polyline?.let {
                updatePolylines(it, true)
            }
            mapParams.markers?.let {
                updateMarkers(it, true)
            }
            // POI labels are hidden only when enablePoi is explicitly false; null leaves the SDK
            // default.
            if (mapParams.enablePoi == false) {
                showMapPoi(false)
            }


            // On load the compass is applied and mapLoaded is set. The initial includePoints run
            // first, then the queued items, before listeners are told the map updated.
            setOnMapLoadedCallback {
                mapLoaded = true
                uiSettings.isCompassEnabled = mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
                mapParams.includePoints?.also {
                    mapContext.includePoints(it)
                }
                // Replayed items go through moveCameraTo, so each one gets the same clamping and
                // rotation conversion as a live call.
                pendingItems?.forEach { item ->
                    moveCameraTo(item.longitude, item.latitude, item.scale, item.rotate, item.skew)
                    item.includePoints?.also {
                        mapContext.includePoints(it)
                    }
                }
                pendingItems = null
                MapEventLogger.notifyUpdated(mapParams.mapId)
            }

            setOnMapClickListener(object : BaiduMap.OnMapClickListener {
                override fun onMapClick(ll: com.baidu.mapapi.model.LatLng) {
                    MapEventLogger.notifyTap(mapParams.mapId, ll.longitude, ll.latitude)
                }

                override fun onMapPoiClick(poi: MapPoi) {
                    val ll = poi.position
                    MapEventLogger.notifyPoiTap(
                        mapParams.mapId,
                        poi.name,
                        ll.longitude,
                        ll.latitude
                    )
                }
            })
            setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
                // Converts SDK values back to the caller's scale: zoom minus one, negated overlook
                // and the reverse-converted rotation. For example, SDK zoom 17 reports scale 16.
                // Clustering is recomputed after every finished move.
                override fun onMapStatusChangeFinish(status: MapStatus) {
                    val rotate = MarkerUtils.reverseAngle(status.rotate)
                    val skew = 0 - status.overlook
                    val scale = status.zoom - 1
                    val center = status.target
                    val sw = status.bound.southwest
                    val ne = status.bound.northeast
                    MapEventLogger.notifyRegionChange(
                        mapParams.mapId,
                        false,
                        null,
                        rotate,
                        skew,
                        scale,
                        center.longitude,
                        center.latitude,
                        sw.longitude,
                        sw.latitude,
                        ne.longitude,
                        ne.latitude
                    )
                    // 聚合
                    clusterManager.cluster()
                }

                override fun onMapStatusChangeStart(status: MapStatus) {
                }

                // Only the overload with a reason reports the start of a change; the reason
                // decides whether the trigger is "gesture" or "update".
                override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
                    val trigger = if (reason == BaiduMap.OnMapStatusChangeListener.REASON_GESTURE) "gesture" else "update"
                    MapEventLogger.notifyRegionChange(mapParams.mapId, true, trigger)
                }

                override fun onMapStatusChange(status: MapStatus) {
                }
            })
            // The click is always consumed. It is reported only while a fix is stored, so after
            // location is disabled nothing is sent.
            setOnMyLocationClickListener {
                val location = lastLocation ?: return@setOnMyLocationClickListener true
                MapEventLogger.notifyAnchorPointTap(
                    mapParams.mapId,
                    location.longitude,
                    location.latitude
                )
                true
            }
        }
    }

    /**
     * Values other than 0, 1 and 2 leave the logo where it is.
     */
    override fun setLogoPosition(value: Int) {
        when (value) {
            0 -> mapView.setLogoPosition(LogoPosition.logoPostionleftBottom)
            1 -> mapView.setLogoPosition(LogoPosition.logoPostionCenterBottom)
            2 -> mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
        }
    }

    override fun setMaxScale(value: Float) {
        // The same clamp as applyMapSettings: 25 gives 21 and 2 gives 4. The SDK is called only
        // when the level changes, and the current minimum is kept.
        val maxZoom = if (value < 3) 4f else (if (value > 20) 20f else value) + 1f
        if (baiduMap.maxZoomLevel != maxZoom) {
            baiduMap.setMaxAndMinZoomLevel(maxZoom, baiduMap.minZoomLevel)
        }
    }

    override fun setMinScale(value: Float) {
        val minZoom = if (value < 3) 4f else (if (value > 20) 20f else value) + 1f
        if (baiduMap.minZoomLevel != minZoom) {
            baiduMap.setMaxAndMinZoomLevel(baiduMap.maxZoomLevel, minZoom)
        }
    }

    /**
     * Returns 0 before the map exists; otherwise the SDK rotation is converted back with
     * reverseAngle.
     */
    override fun getBearing(): Float =
        if (!isMapReady()) {
            0f
        } else MarkerUtils.reverseAngle(baiduMap.mapStatus.rotate)

    /**
     * Gesture flags fall back to the defaults used here when neither setting nor the top-level
     * field is set. Zoom buttons are always turned off, whatever the params say.
     */
    fun createMapOptions(params: MapParams): BaiduMapOptions {
        val options = BaiduMapOptions()
        val enableOverlooking = params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate ?: false
        val showScale = params.setting?.showScale ?: params.showScale ?: false
        val enableSatellite = params.setting?.enableSatellite ?: params.enableSatellite ?: false

        return options.apply {
            overlookingGesturesEnabled(enableOverlooking)
            zoomGesturesEnabled(enableZoom)
            zoomControlsEnabled(false)
            scrollGesturesEnabled(enableScroll)
            rotateGesturesEnabled(enableRotate)
            scaleControlEnabled(showScale)
            mapType(if (enableSatellite) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL)
        }
    }

    override fun setCompassEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isCompassEnabled != value) {
            baiduMap.uiSettings.isCompassEnabled = value
        }
    }

    /**
     * A thin wrapper, so the location layer follows the same SDK check and client restart as
     * setLocationEnabled.
     */
    fun setLocationVisible(value: Boolean) {
        setLocationEnabled(value)
    }

    override fun setRotateGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isRotateGesturesEnabled != value) {
            baiduMap.uiSettings.isRotateGesturesEnabled = value
        }
    }

    override fun setSatelliteEnabled(value: Boolean) {
        val mapType =
            if (value) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL
        if (baiduMap.mapType == mapType) {
            return
        }
        baiduMap.mapType = mapType
    }

    override fun setScrollGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isScrollGesturesEnabled != value) {
            baiduMap.uiSettings.isScrollGesturesEnabled = value
        }
    }

    override var calloutParams: List<CustomCalloutCoverParams>? = null
    /**
     * After toggling buildings, the current map status is set again unchanged; this is skipped
     * when mapStatus is null.
     */
    override fun showBuildings(value: Boolean) {
        val buildingsEnabled = baiduMap.isBuildingsEnabled
        if (buildingsEnabled != value) {
            baiduMap.isBuildingsEnabled = value
            val mapStatus = baiduMap.mapStatus
            if (mapStatus != null) {
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus))
            }
        }
    }

    override fun setTiltGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isOverlookingGesturesEnabled != value) {
            baiduMap.uiSettings.isOverlookingGesturesEnabled = value
        }
    }

    override fun setScaleControlsEnabled(value: Boolean) {
        mapView.showScaleControl(value)
    }

    override fun setTrafficEnabled(value: Boolean) {
        if (baiduMap.isTrafficEnabled != value) {
            baiduMap.isTrafficEnabled = value
        }
    }

    /**
     * The map is reported ready whenever baiduMap is non-null.
     */
    override fun isMapReady(): Boolean = baiduMap != null

    /**
     * The main zoom flag is written only when it differs. Double-tap and two-finger-tap zoom are
     * set to the same value on every call.
     */
    override fun setZoomGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isZoomGesturesEnabled != value) {
            baiduMap.uiSettings.isZoomGesturesEnabled = value
        }
        baiduMap.uiSettings.setDoubleClickZoomEnabled(value)
        baiduMap.uiSettings.setTwoTouchClickZoomEnabled(value)
    }

    override fun runAfterUpdate(animate: Boolean, run: () -> Unit) {
        super.runAfterUpdate(animate, run)
    }

    override fun showMapText(value: Boolean) {
        baiduMap.showMapPoi(value)
    }

    /**
     * With clear set, every tracked marker loses its info window and is removed from the map. The
     * cluster manager is emptied only when its algorithm holds items. An empty input returns after
     * that clearing. Null entries are skipped. Markers with joinCluster go to the cluster manager,
     * and the rest are added one by one.
     */
    override fun updateMarkers(markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>, clear: Boolean) {
        if (clear) {
            for (m in this.markers) {
                m.hideInfoWindow()
                m.remove()
            }
            this.markers.clear()
            // 清空聚合
            val oldItems = clusterManager.algorithm
            val oldList = oldItems.items
            if (!oldList.isEmpty()) {
                clusterManager.clearItems()
                clusterManager.clearMarkers()
            }
        }
        if (markers.isEmpty()) {
            return
        }
        //获取参与聚合的marker
        val clusterList: MutableList<com.syvonix.mop.plugins.maps.map.model.Marker?> = ArrayList()
        for (marker in markers) {
            if (null == marker) {
                continue
            }
            if (marker.joinCluster) {
                clusterList.add(marker)
            }
        }
        //此处已去除聚合的marker
        val filterList = markers.toMutableList()
        // removeAll uses equals, so every element equal to a clustered marker is dropped from the
        // direct list, along with the original.
        filterList.removeAll(clusterList)
        for (m in filterList) {
            if (null == m) {
                continue
            }
            addMarker(m)
        }
        // 添加聚合的marker
        if (!clusterList.isEmpty()) {
            addClusterMarkers(clusterList)
        }
    }

    override fun updatePolylines(polylines: List<Polyline?>, clear: Boolean) {
        if (clear) {
            for (polyline in this.polylines) {
                polyline.remove()
            }
            this.polylines.clear()
        }

        polylines.forEach(::addPolyline)
    }

    override fun updateParams(newParams: MapParams) {
        super.updateParams(newParams)
    }

    /**
     * Scales the icon to 85 percent, so 100x60 becomes 85x51. The scaled copy is made before the
     * source is recycled, so callers must not reuse the bitmap they passed in. A null icon passes
     * a null descriptor. The accuracy circle uses the plugin's fill colour resource, and the
     * stroke colour is 0.
     */
    fun setLocationIcon(icon: Bitmap?) {
        val iconScale = 0.85f
        val loc = icon?.let {
            val scaled = Bitmap.createScaledBitmap(
                icon,
                (icon.width * iconScale).toInt(),
                (icon.height * iconScale).toInt(),
                true
            )
            icon.recycle()
            BitmapDescriptorFactory.fromBitmap(scaled)
        }
        baiduMap.setMyLocationConfiguration(
            MyLocationConfiguration(
                null, true, loc,
                ContextCompat.getColor(context!!, R.color.fin_mop_plugins_color_location_radius_fill),
                0
            )
        )
    }

    /**
     * setMarkers receives the single model first, then the marker extension creates the SDK
     * marker, and the result is recorded in markers for later removal.
     */
    private fun addMarker(marker: com.syvonix.mop.plugins.maps.map.model.Marker): Marker {
        setMarkers(listOf(marker))
        return addMarker(this, marker)
            .apply { markers.add(this) }
    }

    /**
     * Handles a marker click. This block runs only when the model marker is found and
     * MarkerUtils.hasCallout returns false. A showing info window is hidden unless display is
     * "ALWAYS". A customCallout display overrides the callout one because it is checked second.
     * With no window, one is shown when there is a callout, custom callout or title. The tap event
     * is sent whenever the model is found.
     */
    private fun addMarker(marker: Marker) {

        val m = MarkerUtils.findModelMarker(marker)
        if (m != null) {
            if (!MarkerUtils.hasCallout(m)) {
                val infoWindow = marker.infoWindow
                var alwaysDisplay = false
                m.callout?.display?.let {
                    alwaysDisplay = it == "ALWAYS"
                }
                m.customCallout?.display?.let {
                    alwaysDisplay = it == "ALWAYS"
                }


                if (infoWindow != null && !alwaysDisplay) {
                    marker.hideInfoWindow()
                } else if (infoWindow == null && (m.customCallout != null || m.callout != null || m.title != null)) {
                    showCallout(this, mapParams.mapId, m, marker)
                }
            }
            MapEventLogger.notifyMarkerTap(
                mapParams.mapId,
                MarkerUtils.getMarkerId(marker)
            )
        }
    }

    /**
     * Every listener returns true, so the SDK's default click handling does not run. Single
     * markers, clustered or not, go through the same click logic as above.
     */
    override fun initClusterListeners() {
        // 聚合
        clusterManager = BaiduClusterManager(this)
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            override fun onMarkerClick(marker: Marker): Boolean {
                FLog.d("BaiduMapFragment", "点击不参与聚合的marker")
                addMarker(marker)
                return true
            }
        })
        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                FLog.d("BaiduMapFragment", "点击参与聚合的单个marker")
                addMarker(marker)
                return true
            }
        })
        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<MyClusterItem> {
            override fun onClusterClick(cluster: Cluster<MyClusterItem>): Boolean {
                FLog.d("BaiduMapFragment", "点击聚合族marker")
                // Fits the camera to the bounds of all items in the cluster, with 20dp padding on
                // each side, animated over 400 ms. The lambda runs through runAfterUpdate, not
                // immediately.
                val runnable: () -> Unit = {
                    FLog.d("BaiduMapFragment", "聚合族marker散开")
                    val builder = LatLngBounds.Builder()
                    val items = cluster.items
                    for (item in items) {
                        // Each item's position is copied into the SDK LatLng type for the bounds
                        // builder.
                        val lat = item.position.latitude
                        val lon = item.position.longitude
                        builder.include(com.baidu.mapapi.model.LatLng(lat, lon))
                    }
                    val bounds = builder.build()
                    val padding = DensityUtils.dp2px(context!!, 20)
                    baiduMap.animateMapStatus(
                        MapStatusUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding), 400
                    )
                }
                // The zoom-in runs only while spiderfyEnabled is set, but the click event below is
                // logged either way.
                if (spiderfyEnabled) {
                    // The runnable is passed with its default animate argument from the interface.
                    runAfterUpdate(run = runnable)
                }
                //打点事件
                MapEventLogger.notifyClusterClick(
                    mapParams.mapId,
                    cluster.hashCode().toLong(),
                    cluster.position,
                    cluster.items.mapNotNull { it.model.id })
                return true
            }
        })
    }

    /**
     * Walks both the directly added markers and those held by the cluster manager. A marker
     * without its own callout gets its custom callout redrawn only if a window is already open and
     * a customCallout exists. Markers with a callout have their icon refreshed.
     */
    override fun updateCustomCallouts(params: List<CustomCalloutCoverParams>) {
        super.updateCustomCallouts(params)

        // 更新 MarkerList和ClusterList中的Callout
        val allMarkers = markers + clusterManager.markerCollection.markers
        for (m in allMarkers) {
            val marker = MarkerUtils.findModelMarker(m)
            if (marker != null) {
                if (!MarkerUtils.hasCallout(marker)) {
                    if (m.infoWindow != null && marker.customCallout != null) {
                        m.hideInfoWindow()
                        showCallout(this, mapParams.mapId, marker, m)
                    }
                } else {
                    refreshIcon(this, marker, m)
                }
            }
        }
    }

    /**
     * Without the location SDK, only enabling shows the error toast, and disabling returns
     * silently. Enabling installs a default icon only when no configuration exists, so an icon set
     * earlier is kept. The old client is stopped before a new one starts.
     */
    override fun setLocationEnabled(myLocationEnabled: Boolean) {
        if (!LocationChecker.isBaiduLocationSdkAvailable()) {//百度定位Sdk判断
            if (myLocationEnabled) {
                val errMsg = "显示当前定位点请先集成百度定位SDK！"
                Log.e("BaiduMapFragment", errMsg)
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
            }
            return
        }
        if (myLocationEnabled) {
            baiduMap.isMyLocationEnabled = true
            //适配定位icon
            baiduMap.locationConfiguration?.run {
            } ?: run {
                setLocationIcon(null)
            }
            locationClient?.stop()
            locationClient = null
            startLocation()
        } else {
            locationClient?.stop()
            locationClient = null
            // Clearing lastLocation makes the my-location click listener report nothing until a
            // new fix arrives.
            lastLocation = null
            baiduMap.isMyLocationEnabled = false
        }
    }

    /**
     * If the LocationClient constructor throws, the error is only logged. locationClient then
     * stays null and the run block below is skipped, so no updates come.
     */
    private fun startLocation() {
        try {
            locationClient = LocationClient(context)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("BaiduMapFragment", e.toString())
        }
        locationClient?.run {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onLocDiagnosticMessage(
                    locType: Int,
                    diagnosticType: Int,
                    diagnosticMessage: String?,
                ) {
                    // Network-type diagnostics are dropped; only the other types are logged.
                    if (locType == BDLocation.TypeNetWorkLocation) {
                        return
                    }
                    FLog.d("BaiduMapFragment", "located, baidu locType:$locType diagnosticType:$diagnosticType diagnosticMessage:$diagnosticMessage")
                }

                override fun onReceiveLocation(location: BDLocation?) {
                    val locType = location?.locType
                    // Only GPS, offline and network fixes are accepted. Each one updates
                    // lastLocation and pushes radius, direction and position to the location
                    // layer; any other type is logged as a failure.
                    if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation) {
                        lastLocation = LatLng(location!!.latitude, location.longitude)
                        val locData = MyLocationData.Builder()
                            .accuracy(location.radius)
                            .direction(location.direction)
                            .latitude(location.latitude)
                            .longitude(location.longitude)
                            .build()
                        baiduMap.setMyLocationData(locData)
                    } else {
                        FLog.d("BaiduMapFragment", "located failure! baidu locType:$locType")
                    }
                }
            })
            // Requests a fix every 2000 ms in high-accuracy mode with GPS and device direction.
            // The coordinate type is the configured name in lower case, matching the type set in
            // create.
            val option = LocationClientOption().apply {
                setOpenGps(true)
                // 坐标类型
                setCoorType(InitializerUtils.getCoordType(context!!).lowercase(Locale.getDefault()))
                // 位置更新间隔(单位:ms)
                setScanSpan(2000)
                // 高精度定位模式
                locationMode = LocationClientOption.LocationMode.Hight_Accuracy
                // 设置是否需要设备方向结果
                setNeedDeviceDirect(true)
            }
            locationClient?.setLocOption(option)
            start()
        }
    }

    override fun moveCameraTo(
        longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, skew: Float?,
    ) {
        // A call with every argument null does nothing.
        if (longitude == null && latitude == null && scale == null && rotate == null && skew == null) {
            return
        }
        val radRotate = if (rotate == null) null else MarkerUtils.reverseAngle(rotate)
        // Scale is clamped to 3..20 and then raised by one, so 2 gives 4, 10 gives 11 and 25 gives
        // 21. Rotation and skew use the same conversions as onCreateView.
        val innerScale = if (scale == null) null else (if (scale < 3) 3f else (if (scale > 20) 20f else scale)) + 1f
        val overlook = if (skew == null) null else (0 - skew)
        // A lone latitude or longitude is only logged; the missing half is later taken from the
        // current map centre.
        if ((latitude == null && longitude != null) || (latitude != null && longitude == null)) {
            Log.e("BaiduMapFragment", "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude")
        }
        // 只移动中心点时不使用动画
        val animate = !((longitude != null || latitude != null) && scale == null && rotate == null && skew == null)
        runAfterUpdate(animate) {
            val builder = MapStatus.Builder()
            if (longitude != null || latitude != null) {
                // Lazy, so the current centre is read only when one coordinate is missing. For
                // example, latitude 30 with a null longitude gives target(30, current longitude).
                val target by lazy {
                    baiduMap.mapStatus.target
                }
                builder.target(
                    com.baidu.mapapi.model.LatLng(
                        latitude ?: target.latitude,
                        longitude ?: target.longitude
                    )
                )
            }
            if (scale != null) {
                builder.zoom(innerScale ?: throw NullPointerException())
            }
            if (skew != null) {
                builder.overlook(overlook ?: throw NullPointerException())
            }
            if (rotate != null) {
                builder.rotate(radRotate ?: throw NullPointerException())
            }
            val update = MapStatusUpdateFactory.newMapStatus(builder.build())
            if (animate) {
                baiduMap.animateMapStatus(update, 400)
            } else {
                baiduMap.setMapStatus(update)
            }
        }
    }

    /**
     * Builds one texture per point, with the indices 0..n-1, so each segment takes the colour of
     * its own index. When an SDK polyline is passed, the textures are written to it as well, and
     * its points are reassigned.
     */
    private fun buildTextures(
        polyline: Polyline, options: PolylineOptions,
        baiduPolyline: com.baidu.mapapi.map.Polyline?,
        dDataPath: String?, dDataBitmap: Bitmap?, showPrint: Boolean,
    ) {
        // With fewer than two points there are no segments, so nothing is built.
        if (options.points.size < 2) {
            return
        }
        val textures = mutableListOf<BitmapDescriptor>()
        val indices = mutableListOf<Int>()
        options.points.forEachIndexed { index, _ ->
            val textureView = FrameLayout(context)
            // The colour is the colourList entry at this index, or the last entry if the list is
            // shorter, then polyline.color, then #333333. For example, two colours on four points
            // gives indices 2 and 3 the second colour.
            val color = (polyline.colorList?.let {
                (if (it.size > index) it[index] else it.lastOrNull()) ?: polyline.color
            } ?: polyline.color) ?: "#333333"
            textureView.setBackgroundColor(ColorUtils.parseColor(color, 0xFF333333))

            // arrow
            val arrow = ImageView(context)
            // The arrow view is 16 wide for widths above 4 (default 3) and 8 otherwise, and 128
            // tall, in the units LayoutParams takes.
            textureView.addView(
                arrow,
                if ((polyline.width ?: 3f) > 4) 16 else 8,
                128
            )
            // Without showPrint only the coloured background is drawn. With it, the arrow image is
            // flipped 180 degrees. The image comes from a local path first, then a loaded bitmap,
            // then the plugin's footprint drawable.
            if (showPrint) {
                arrow.setPadding(-1, 0, -1, 0)
                arrow.rotation = 180f
                arrow.scaleType = ImageView.ScaleType.FIT_CENTER
                when {
                    dDataPath != null -> arrow.setImageBitmap(BitmapDescriptorFactory.fromPath(dDataPath).bitmap)
                    dDataBitmap != null -> arrow.setImageBitmap(dDataBitmap)
                    else -> arrow.setImageResource(R.drawable.fin_mop_plugins_map_line_foot_print)
                }
            }
            textures.add(BitmapDescriptorFactory.fromView(textureView))
            indices.add(index)
        }
        options.customTextureList(textures)
        options.textureIndex(indices)
        baiduPolyline?.run {
            setTextureList(textures)
            setIndexs(indices.toIntArray())
            // 重新设置 points 以刷新纹理
            points = points
        }
    }

    /**
     * Skips polylines with fewer than two points. A negative width becomes 0, and the default is
     * 3dp. Arrow textures apply only to solid lines; dotted lines or lines without arrowLine use
     * colorList as per-point colour values instead.
     */
    private fun addPolyline(polyline: Polyline?) {
        if (polyline?.points == null || polyline.points.size < 2) {
            return
        }
        var baiduPolyline: com.baidu.mapapi.map.Polyline? = null
        val width = max(polyline.width ?: 3f, 0f)
        val options = PolylineOptions()
            .points(polyline.points.map { com.baidu.mapapi.model.LatLng(it.latitude, it.longitude) })
            // 设置线段的接头为圆形点
            .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
            // 设置线段的端点为圆形点
            .lineCapType(PolylineOptions.LineCapType.LineCapRound)
            .color(ColorUtils.parseColor(polyline.color, 0xFF333333))
            .width(DensityUtils.dp2px(context!!, width))
            .dottedLine(polyline.dottedLine)
            .zIndex(polyline.zIndex?.toInt() ?: 0)

        // 绘制足迹线
        if (!polyline.dottedLine && polyline.arrowLine) {
            val path = polyline.arrowIconPath
            when {
                // For a network icon, plain textures are built at once so the line can be drawn.
                // The load callbacks rebuild them with arrows, using the loaded bitmap or the
                // fallback drawable on failure. The callbacks read baiduPolyline when they run, so
                // they update the overlay only if addOverlay has already assigned it.
                URLUtil.isNetworkUrl(path) -> {
                    // 加载path路径的图片
                    buildTextures(polyline, options, null, null, null, false)
                    ImageLoader.get(context!!).load(path!!, object : BitmapCallback {
                        override fun onLoadSuccess(r: Bitmap) {
                            buildTextures(polyline, options, baiduPolyline, null, r, true)
                        }

                        override fun onLoadFailure() {
                            buildTextures(polyline, options, baiduPolyline, null, null, true)
                        }
                    })
                }
                path?.isNotEmpty() == true -> {
                    // A relative path is resolved through the host activity's app config. A null
                    // or empty result falls back to the built-in arrow drawable.
                    val iconPath =
                        (activity as? FinAppHomeActivity)?.mAppConfig?.getLocalFileAbsolutePath(context, path)
                    if (iconPath != null && iconPath.isNotEmpty()) {
                        buildTextures(polyline, options, null, dDataPath = iconPath, null, true)
                    } else {
                        buildTextures(polyline, options, null, null, null, true)
                    }

                }
                else -> {
                    buildTextures(polyline, options, null, null, null, true)
                }
            }
        } else {
            polyline.colorList?.also {
                options.colorsValues(it.map { ColorUtils.parseColor(it, 0xFF333333) })
            }
        }

        // The overlay is created after the textures are set on options, so locally sourced arrows
        // are included from the start.
        baiduPolyline = baiduMap.addOverlay(options) as com.baidu.mapapi.map.Polyline
        polylines.add(baiduPolyline)
    }

    /**
     * With clear set, the old tracked polygons are removed first. Null entries and polygons with
     * fewer than three points are skipped. The stroke defaults to 3dp in #333333, and the fill
     * defaults to colour value 0.
     */
    override fun updatePolygons(polygons: List<Polygon?>, clear: Boolean) {
        if (clear) {
            for (polygon in this.polygons) {
                polygon.remove()
            }
            this.polygons.clear()
        }
        for (polygon in polygons) {
            if (polygon?.points == null || polygon.points.size < 3) {
                continue
            }
            val polygonOptions = PolygonOptions()
                .points(polygon.points.map { com.baidu.mapapi.model.LatLng(it.latitude, it.longitude) })
                .stroke(Stroke(DensityUtils.dp2px(context!!, polygon.strokeWidth ?: 3f),
                    ColorUtils.parseColor(polygon.strokeColor, 0xFF333333)))
                .fillColor(ColorUtils.parseColor(polygon.fillColor, 0L))
                .zIndex(polygon.zIndex?.toInt() ?: 0)
            val newPolygon = baiduMap.addOverlay(polygonOptions) as com.baidu.mapapi.map.Polygon
            this.polygons.add(newPolygon)
        }
    }

    /**
     * Null circles are skipped. The radius is truncated to an int, so 99.9 becomes 99. The stroke
     * width is at least 0dp, with a default of 3dp.
     */
    override fun updateCircles(circles: List<Circle?>, clear: Boolean) {
        if (clear) {
            for (circle in this.circles) {
                circle.remove()
            }
            this.circles.clear()
        }
        for (c in circles) {
            if (c == null) {
                continue
            }
            val strokeWidth = DensityUtils.dp2px(
                context!!,
                max(c.strokeWidth ?: 3f, 0f)
            )
            val strokeColor = ColorUtils.parseColor(c.color, 0xFF333333)
            val circleOptions = CircleOptions()
                .center(com.baidu.mapapi.model.LatLng(c.latitude, c.longitude))
                .fillColor(ColorUtils.parseColor(c.fillColor, 0L))
                .radius(c.radius.toInt())
                .zIndex(c.zIndex?.toInt() ?: 0)
            // A width that converts to 0 pixels, as with strokeWidth -2 or 0, gets a 1-pixel
            // stroke with colour value 0 instead of no stroke.
            if (strokeWidth != 0) {
                circleOptions.stroke(Stroke(strokeWidth, strokeColor))
            } else {
                circleOptions.stroke(Stroke(1, 0))
            }
            val newCircle = baiduMap.addOverlay(circleOptions) as com.baidu.mapapi.map.Circle
            this.circles.add(newCircle)
        }
    }

    override fun setMarkers(markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>) {
        super.setMarkers(markers)
    }

    override fun addClusterMarkers(markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>) {
        super.addClusterMarkers(markers)
    }
}
