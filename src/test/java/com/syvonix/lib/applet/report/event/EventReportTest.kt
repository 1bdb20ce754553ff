/*
 * Runs a stored applet whose data directory holds a report config, then drives a launch, page
 * navigation and reportEvent calls, and reads back what the store's server received. The config
 * sets a batch size of 2 and three reportable types. Each test therefore produces enough events to
 * fill whole batches and waits until the server's reports contain them. events() flattens all
 * reports into one list, and the host's event recorder is queried to show that sent events are no
 * longer kept.
 */
package com.syvonix.lib.applet.report.event

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.StoreFixture
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The applet screen's events reach the store's data report: its launch (the open event), its
 * page changes and the applet's own events (reportEvent) are recorded in the host and sent in
 * batches of the size the store's report config names, only the types it names.
 */
@RunWith(RobolectricTestRunner::class)
class EventReportTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun aLaunchAndAPageChangeReachTheStoresReport() {
        val screen = AppletRun.startReady(APP_ID)
        // The first page's part (page-frame.js): its DOM has loaded, the launch is done.
        AppletRun.bridge(AppletRun.systemWebView(screen.finAppletContainer.currentPage()!!)).run {
            // Both the custom and the plain DOMContentLoaded are published on the page's bridge,
            // as the page frame sends them once its DOM has loaded.
            publishHandler("custom_event_DOMContentLoaded", "{}", "[]")
            publishHandler("DOMContentLoaded", "{}", "[]")
        }
        assertEquals("""{"errMsg":"navigateTo:ok"}""", answer(screen, "navigateTo", """{"url":"/pages/about/index"}"""))
        // Back again: the second page shown fills the next batch of two.
        assertEquals("""{"errMsg":"navigateBack:ok"}""", answer(screen, "navigateBack"))

        // Reports arrive asynchronously, so the wait holds until a launch and a page_show of the
        // about page are both among the reported events.
        waitFor { events().map { it.get("type").asString }.containsAll(listOf("applet_start", "page_show")) &&
                events().any { it.get("type").asString == "page_show" && it.getAsJsonObject("payload").get("page_path").asString.contains("about") } }
        val events = events()
        // Only the types the config names (it leaves page_hide out), each of this applet, its user as a token.
        assertTrue(events.map { it.get("type").asString }.toSet().all { it in listOf("applet_start", "page_show", "applet_custom") })
        assertTrue(events.all { it.get("applet_id").asString == APP_ID })
        val start = events.first { it.get("type").asString == "applet_start" }
        // The launch payload names the first page of app-config.json as its html path, with a cold
        // start.
        assertEquals("pages/home/index.html", start.getAsJsonObject("payload").get("path").asString)
        assertEquals("cold_start", start.getAsJsonObject("payload").get("start_type").asString)
        // Batches of two, as the config says; what was sent is no longer kept.
        assertTrue(store.server.reports().all { it.getAsJsonArray("events").size() == 2 })
        // Up to 10 recorded events for this store's URL are queried; the wait ends once none
        // remain.
        waitFor { hostEventRecorder.queryEvents(store.url, 10).orEmpty().isEmpty() }
    }

    @Test
    fun twoReportedEventsReachTheStoresReport() {
        val screen = AppletRun.startReady(APP_ID)
        // reportEvent is called on the service engine's bridge, not on a page's.
        val bridge = AppletRun.bridge(AppletRun.serviceView(screen))
        bridge.invokeHandler("reportEvent", """{"eventId":"buy","data":{"item":1}}""", "1")
        bridge.invokeHandler("reportEvent", """{"eventId":"buy","data":{"item":2}}""", "2")
        // A page shown after them fills the last batch of two.
        answer(screen, "navigateTo", """{"url":"/pages/about/index"}""")

        // Each custom event's custom_data is its data with eventName added from eventId, so the
        // two events differ only by item.
        waitFor { events().filter { it.get("type").asString == "applet_custom" }.map { it.getAsJsonObject("custom_data").toString() }
            .toSet() == setOf("""{"item":1,"eventName":"buy"}""", """{"item":2,"eventName":"buy"}""") }
    }

    private fun events(): List<JsonObject> =
        store.server.reports().flatMap { r -> r.getAsJsonArray("events").map { it.asJsonObject } }

    companion object {
        const val APP_ID = "report_app"
        private lateinit var store: StoreFixture

        @BeforeClass
        @JvmStatic
        fun store() {
            // The package lists two pages, home first, so navigateTo has a second page to open.
            store = AppletRun.store(APP_ID, mapOf(
                "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                "app-config.json" to """{"pages": ["pages/home/index", "pages/about/index"]}""",
                "pages/home/index.html" to "<html>home</html>",
                "pages/about/index.html" to "<html>about</html>"
            ))
            // The config is written next to the stored data: reporting is on, batches are two
            // events, and only the three listed types are sent, so page_hide is left out.
            File(store.dataDir, "report-config.json").writeText(
                """{"reportable": true, "reportCountThreshold": 2, "reportInterval": 3600,
                   "reportMsgSizeThreshold": 64, "reportMsgTypes": ["applet_start", "page_show", "applet_custom"]}"""
            )
        }
    }
}
