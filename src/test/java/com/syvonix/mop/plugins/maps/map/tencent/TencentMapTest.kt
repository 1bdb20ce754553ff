package com.syvonix.mop.plugins.maps.map.tencent

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.map.MapManager
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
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
 * A page's map on the Tencent provider (the map attribute "tencent"): inserted by the page
 * (insertNativeMap), its tasks through invokeMapTask, and a marker tap reaching the page as its
 * map event.
 */
@RunWith(RobolectricTestRunner::class)
class TencentMapTest {

    private lateinit var screen: FinAppHomeActivity

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
    }

    @After
    fun end() {
        AppletRun.endAppletProcess()
    }

    @Test
    fun aTencentPageMapTakesMarkersAndAnswersItsCameraAndATapReachesThePage() {
        bridge(systemWebView(screen.finAppletContainer.currentPage()!!)).invokeHandler(
            "insertNativeMap",
            """{"mapId":"tmap","map":"tencent","latitude":39.9,"longitude":116.4,"scale":12,"style":{"width":320,"height":240}}""",
            "1"
        )
        AppletRun.waitFor { MapManager.getInstance().getFragment("tmap")?.isMapReady() == true }
        val map = MapManager.getInstance().getFragment("tmap") as TencentMapFragment

        assertEquals(
            "invokeMapTask:ok",
            task("addMarkers", """{"clear":true,"markers":[{"id":1,"latitude":39.91,"longitude":116.40},{"id":2,"latitude":39.90,"longitude":116.42}]}""").getString("errMsg")
        )
        assertEquals(2, map.markers.size)
        val center = task("getCenterLocation")
        assertEquals(39.9, center.getDouble("latitude"), 1e-6)
        assertEquals(116.4, center.getDouble("longitude"), 1e-6)
        assertEquals(12.0, task("getScale").getDouble("scale"), 1e-6)
        val region = task("getRegion")
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") < 39.9)
        assertTrue(region.getJSONObject("northeast").getDouble("longitude") > 116.4)

        task("moveToLocation", """{"latitude":31.23,"longitude":121.47}""")
        AppletRun.waitFor { Math.abs(task("getCenterLocation").getDouble("latitude") - 31.23) < 1e-6 }
        task("moveToLocation", """{"latitude":39.9,"longitude":116.4}""")
        AppletRun.waitFor { Math.abs(task("getCenterLocation").getDouble("latitude") - 39.9) < 1e-6 }

        assertEquals("invokeMapTask:ok", task("removeMarkers", """{"markerIds":[1]}""").getString("errMsg"))
        assertEquals(1, map.markers.size)

        // The remaining marker (id 2) is tapped where the map shows it; the page's web view has
        // finished loading (Robolectric's does not say so itself), so its events are delivered.
        val webView = systemWebView(screen.finAppletContainer.currentPage()!!)
        val page = AppletRun.EngineScripts(webView)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        val at = map.map.projection.toScreenLocation(LatLng(39.90, 116.42))
        map.map.onTap(at.x.toFloat(), at.y.toFloat() - 5)
        val event = page.pumpUntil { it.contains("custom_event_onMapTask") && it.contains("markertap") }
        assertTrue(event, event.contains(""""markerId":2"""))
    }

    private fun task(eventName: String, data: String = "{}") =
        JSONObject(AppletRun.answer(screen, "invokeMapTask", """{"mapId":"tmap","eventName":"$eventName","data":$data}"""))

    companion object {
        const val APP_ID = "tencent_map_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
