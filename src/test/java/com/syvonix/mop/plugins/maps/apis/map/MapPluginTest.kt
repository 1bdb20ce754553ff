/*
 * Drives a page's native map from start to finish in Robolectric. Each test starts the applet
 * process and a ready screen, and the page's bridge calls insertNativeMap for map1, centred at
 * 39.9, 116.4 at scale 12. The tests then send invokeMapTask calls through AppletRun.answer and
 * read the JSON each call returns. The AMap and Tencent tests share markersCameraAndTap and pass
 * in only the provider-specific way to turn a coordinate into a screen tap. insertMap must run
 * first in every test, because task always addresses map1.
 */
package com.syvonix.mop.plugins.maps.apis.map

import com.amap.api.maps.model.LatLng
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.map.MapController
import com.syvonix.mop.plugins.maps.map.MapManager
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment
import com.tencent.tencentmap.mapsdk.maps.model.LatLng as TencentLatLng
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A page's map (insertNativeMap from the page) and its tasks through invokeMapTask, on the default
 * provider as the plug-in picks it (AMap, probed first) and on Tencent's, and a marker tap reaching
 * the page as its map event.
 */
@RunWith(RobolectricTestRunner::class)
class MapPluginTest {

    /**
     * Set anew before each test and destroyed after it; every bridge call and task goes through
     * this screen's current page.
     */
    private lateinit var screen: FinAppHomeActivity

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
    }

    @After
    fun end() {
        // The screen closes: its maps go with it (MapPlugin.onDestroy).
        AppletRun.controller(screen).pause().stop().destroy()
        // Ends only after the screen is destroyed, so that each test's startAppletProcess finds no
        // screen or map1 left over.
        AppletRun.endAppletProcess()
    }

    @Test
    fun aPageMapTakesMarkersAndAnswersItsCameraAndATapReachesThePage() {
        // With no provider named, the plug-in's default has to yield an AMapFragment, or this cast
        // fails the test.
        val map = insertMap() as AMapFragment
        markersCameraAndTap(map) { lat, lng ->
            val at = map.map.projection.toScreenLocation(LatLng(lat, lng))
            // Taps 5 pixels above the projected point (screen y grows downward).
            map.map.onTap(at.x.toFloat(), at.y.toFloat() - 5)
        }
    }

    @Test
    fun aTencentPageMapDoesTheSameOnItsProvider() {
        // Naming the provider in insertNativeMap's map field selects Tencent's SDK, whose
        // projection takes its own LatLng type, hence the aliased import.
        val map = insertMap("tencent") as TencentMapFragment
        markersCameraAndTap(map) { lat, lng ->
            val at = map.map.projection.toScreenLocation(TencentLatLng(lat, lng))
            map.map.onTap(at.x.toFloat(), at.y.toFloat() - 5)
        }
    }

    /** The map's tasks through invokeMapTask, then the remaining marker tapped ([tapAt]) reaching the page. */
    private fun markersCameraAndTap(map: MapController, tapAt: (Double, Double) -> Unit) {
        // With clear set, the map holds exactly the two markers given here, ids 1 and 2, as the
        // next assertion checks.
        assertEquals("invokeMapTask:ok", task("addMarkers", """{"clear":true,"markers":[{"id":1,"latitude":39.91,"longitude":116.40},{"id":2,"latitude":39.90,"longitude":116.42}]}""").getString("errMsg"))
        assertEquals(2, map.markers.size)
        // A path whose points all lie where the marker is: no distance to share the time over.
        assertEquals("invokeMapTask:ok", task("moveAlong", """{"markerId":1,"path":[{"latitude":39.91,"longitude":116.40},{"latitude":39.91,"longitude":116.40}],"duration":1000}""").getString("errMsg"))

        val center = task("getCenterLocation")
        assertEquals(39.9, center.getDouble("latitude"), 1e-6)
        assertEquals(116.4, center.getDouble("longitude"), 1e-6)
        // Scale 12 is the value insertMap gave insertNativeMap.
        assertEquals(12.0, task("getScale").getDouble("scale"), 1e-6)
        val region = task("getRegion")
        // The region only has to contain the centre: southwest latitude below 39.9 and northeast
        // longitude above 116.4, whatever the view's exact span.
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") < 39.9)
        assertTrue(region.getJSONObject("northeast").getDouble("longitude") > 116.4)

        task("moveToLocation", """{"latitude":31.23,"longitude":121.47}""")
        // The camera moves asynchronously, so the centre is polled until it reaches 31.23 rather
        // than read once.
        AppletRun.waitFor { task("getCenterLocation").getDouble("latitude").let { Math.abs(it - 31.23) < 1e-6 } }

        assertEquals("invokeMapTask:ok", task("includePoints", """{"points":[{"latitude":30.0,"longitude":120.0},{"latitude":32.0,"longitude":122.0}],"padding":[10,10,10,10]}""").getString("errMsg"))
        // Passes once the shown region spans both points' latitudes, 30.0 to 32.0, that is, once
        // the camera has finished fitting them inside the padding.
        AppletRun.waitFor {
            val shown = task("getRegion")
            shown.getJSONObject("southwest").getDouble("latitude") <= 30.0 && shown.getJSONObject("northeast").getDouble("latitude") >= 32.0
        }

        // Removing id 1 leaves only marker 2, the one tapped below.
        assertEquals("invokeMapTask:ok", task("removeMarkers", """{"markerIds":[1]}""").getString("errMsg"))
        assertEquals(1, map.markers.size)
        // Clustering is switched on before the tap, and the tap must still reach the page as
        // marker 2's.
        assertEquals("invokeMapTask:ok", task("initMarkerCluster", """{"enableDefaultStyle":true,"zoomOnClick":true,"gridSize":60}""").getString("errMsg"))

        // The remaining marker (id 2) is tapped where the map shows it.
        val page = AppletRun.EngineScripts(systemWebView(screen.finAppletContainer.currentPage()!!))
        tapAt(39.90, 116.42)
        // Pumps the page's scripts until one carries both custom_event_onMapTask and markertap,
        // and returns that script.
        val event = page.pumpUntil { it.contains("custom_event_onMapTask") && it.contains("markertap") }
        // The script doubles as the failure message, so a wrong id shows what the page actually
        // received.
        assertTrue(event, event.contains(""""markerId":2"""))
    }

    @Test
    fun aBaiduPageMapAnswersTheRegionItShows() {
        insertMap("baidu")
        val region = task("getRegion")
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") < 39.9)
        assertTrue(region.getJSONObject("northeast").getDouble("longitude") > 116.4)
    }

    @Test
    fun aGoogleMapWithoutPlayServicesIsNeverReadyAndIsRemovedCleanly() {
        // With ready false, insertMap waits only for the fragment to exist, since this map never
        // loads.
        insertMap("google", ready = false)
        // A task on a map that has not loaded fails at once with this message.
        assertEquals("invokeMapTask:fail map not ready", task("getScale").getString("errMsg"))
        bridge(systemWebView(screen.finAppletContainer.currentPage()!!)).invokeHandler("removeNativeMap", """{"mapId":"map1"}""", "2")
        AppletRun.waitFor { MapManager.getInstance().getFragment("map1") == null }
        assertTrue(!screen.supportFragmentManager.isDestroyed)
    }

    @Test
    fun aTaskForAnUnknownMapOrEventFails() {
        insertMap()
        assertEquals(
            "invokeMapTask:fail mapId does not exist",
            JSONObject(AppletRun.answer(screen, "invokeMapTask", """{"mapId":"other","eventName":"getScale"}""")).getString("errMsg")
        )
        // An unsupported event on an existing map fails with the event name, not invokeMapTask, as
        // its message prefix.
        assertEquals("getZoom:fail eventName not supported", task("getZoom").getString("errMsg"))
    }

    @Test
    fun anUpdatedMapMovesAndARemovedOneIsGone() {
        insertMap()
        val page = screen.finAppletContainer.currentPage()!!
        val pageBridge = bridge(systemWebView(page))
        pageBridge.invokeHandler("updateNativeMap", """{"mapId":"map1","hide":true,"style":{"left":10,"top":20,"width":200,"height":100}}""", "2")
        val container = page.pageCore.mapLayout.findViewWithTag<android.view.View>("map1")
        val density = screen.resources.displayMetrics.density
        // Style sizes are converted to pixels and rounded: at density 2, 200 × 2 + 0.5 gives 400.
        AppletRun.waitFor { container.layoutParams.width == (200 * density + 0.5f).toInt() }
        assertEquals(android.view.View.GONE, container.visibility)

        pageBridge.invokeHandler("removeNativeMap", """{"mapId":"map1"}""", "3")
        AppletRun.waitFor { MapManager.getInstance().getFragment("map1") == null }
        // Removal also detaches the container tagged map1 from the page's map layout.
        assertEquals(null, page.pageCore.mapLayout.findViewWithTag<android.view.View>("map1"))
    }

    /** Inserts the page's map as the page does (its page loaded) and waits for the map to load; the map. */
    private fun insertMap(provider: String? = null, ready: Boolean = true) = run {
        val pageView = systemWebView(screen.finAppletContainer.currentPage()!!)
        // The page's load finishing is reported to its web view client before the insert is sent.
        shadowOf(pageView).webViewClient.onPageFinished(pageView, shadowOf(pageView).lastLoadedUrl)
        // A given provider is spliced in as a map field, for example "map":"tencent", before
        // latitude; with null the field is left out and the default applies.
        bridge(pageView).invokeHandler(
            "insertNativeMap",
            """{"mapId":"map1",${provider?.let { "\"map\":\"$it\"," } ?: ""}"latitude":39.9,"longitude":116.4,"scale":12,"style":{"left":0,"top":0,"width":320,"height":240}}""",
            "1"
        )
        // Waits for a fragment under map1 and, only when ready is true, for its map to load.
        AppletRun.waitFor { MapManager.getInstance().getFragment("map1")?.let { !ready || it.isMapReady() } == true }
        MapManager.getInstance().getFragment("map1")!!
    }

    /**
     * data is embedded as raw JSON, so it must be object text; the answer string is parsed as
     * JSON.
     */
    private fun task(eventName: String, data: String = "{}") =
        JSONObject(AppletRun.answer(screen, "invokeMapTask", """{"mapId":"map1","eventName":"$eventName","data":$data}"""))

    companion object {
        const val APP_ID = "map_plugin_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
