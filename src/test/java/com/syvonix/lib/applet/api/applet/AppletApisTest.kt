/*
 * Each test starts the applet afresh in @Before and ends its process in @After. The store is built
 * once: its main applet has two pages, it also describes OTHER_ID, and manage.json lists both
 * applets for user "u1". Tests call the service bridge with answer and then look at effects
 * outside the reply: activities Robolectric records as started, log lines, the host's
 * AppletIpcRegistry, the page stack and files in the store's folder. waitFor covers effects that
 * land after the answer has been given. The RecordingWebView shadow collects the scripts evaluated
 * in web views, which is how the foreground event is read.
 */
package com.syvonix.lib.applet.api.applet

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.ipc.AppletIpcRegistry
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The applet APIs that reach the host or the store: navigation between applets (the host's
 * service hands the start to the manager, whose key check refuses it), exit and restart, the
 * managed applets and their versions, the favourites, and custom events; called through the
 * service's bridge of an applet started behind the key check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppletApisTest {

    /**
     * Set again before each test.
     */
    private lateinit var screen: FinAppHomeActivity

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    /**
     * Throws JSONException when the answer has no errMsg, which fails the test.
     */
    private fun errMsg(json: String) = JSONObject(json).getString("errMsg")

    @Test
    fun navigateToMiniProgramIsRefusedByTheManagersKeyCheck() {
        val app = RuntimeEnvironment.getApplication()
        // Drains every activity started so far, including the screen's own start, so the next
        // nextStartedActivity is the one this navigation starts.
        while (shadowOf(app).nextStartedActivity != null) continue
        val answer = answer(screen, "navigateToMiniProgram", """{"appId":"$OTHER_ID","path":"pages/a/index?x=1","extraData":{"k":1}}""")
        // The answer carries the SDK-init failure string from resources, because SDK_KEY does not
        // pass the manager's key check.
        assertEquals(screen.getString(R.string.fin_applet_sdk_init_fail), errMsg(answer))
        // The manager shows the refusal in the applet's screen, with its code.
        val error = shadowOf(app).nextStartedActivity
        // The error screen gets an Error parcelable with code 10000.
        assertEquals(10000, error.getParcelableExtra<Error>(FinAppBaseActivity.EXTRA_ERROR)!!.errCode)
        // The app info travels as a JSON string that names the applet it was aimed at.
        assertTrue(error.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO)!!.contains("\"appId\":\"$OTHER_ID\""))

        // Navigating to the applet's own id, or giving no appId, is refused before anything
        // starts.
        assertEquals("can not navigate to  myself", errMsg(answer(screen, "navigateToMiniProgram", """{"appId":"$APP_ID"}""")))
        assertEquals("invalid appId", errMsg(answer(screen, "navigateToMiniProgram", """{"path":"pages/a/index"}""")))
    }

    @Test
    fun navigateBackMiniProgramHandsTheResultToTheApplicationItCameFrom() {
        // With no fromAppId on the screen's info, navigating back is refused.
        assertEquals("not MiniProgram can navigate back", errMsg(answer(screen, "navigateBackMiniProgram", """{"extraData":{"ok":1}}""")))

        // Opened from an applet that runs (this screen's own, the one the host can reach here).
        screen.mFinAppInfo.fromAppId = APP_ID
        // Cleared so that the awaited log line can only come from this call.
        ShadowLog.clear()
        assertEquals("""{"errMsg":"navigateBackMiniProgram:ok"}""", answer(screen, "navigateBackMiniProgram", """{"extraData":{"ok":1}}"""))
        waitFor { ShadowLog.getLogs().any { it.msg == "onMoveTaskToFront" } }
        // fromAppId is cleared once the move back is done, which is why the last call in this test
        // is refused again.
        assertNull(screen.mFinAppInfo.fromAppId)
        // The opener's screen comes back: its service is told who came back, with what.
        RecordingWebView.scripts.clear()
        // Taking the activity through pause, stop, restart and resume brings it back to the
        // foreground, and that is when the foreground event is evaluated in its service.
        AppletRun.controller(screen).pause().stop().restart().resume()
        waitFor { RecordingWebView.scripts.any { it.contains("onAppEnterForeground") } }
        val foreground = RecordingWebView.scripts.first { it.contains("onAppEnterForeground") }
        // referrerInfo names the applet that navigated back and carries the extraData that call
        // passed.
        assertTrue(foreground, foreground.contains(""""referrerInfo":{"appId":"$APP_ID","extraData":{"ok":1}}"""))
        assertEquals("not MiniProgram can navigate back", errMsg(answer(screen, "navigateBackMiniProgram")))
    }

    @Test
    fun exitMiniProgramEndsTheRunningRecordInTheHost() {
        // The host records the running applet before the exit.
        assertNotNull(AppletIpcRegistry.getAppInfoByAppId(APP_ID))
        assertEquals("""{"errMsg":"exitMiniProgram:ok"}""", answer(screen, "exitMiniProgram"))
        // The record is removed after the answer is given, so the test waits for it.
        waitFor { AppletIpcRegistry.getAppInfoByAppId(APP_ID) == null }
    }

    @Test
    fun restartMiniProgramLoadsTheAppletAgainAtThePath() {
        // Without a path the call fails.
        assertEquals("restartMiniProgram:fail fail invalid path", errMsg(answer(screen, "restartMiniProgram")))
        // Kept so the new service can be told from the old one by identity.
        val service = screen.finAppletContainer.appService
        assertEquals("""{"errMsg":"restartMiniProgram:ok"}""", answer(screen, "restartMiniProgram", """{"path":"pages/detail/index?x=1"}"""))
        // The applet starts again on a fresh service, which opens the path.
        waitFor { screen.finAppletContainer.appService.let { it !== service && shadowOf(AppletRun.systemWebView(it!!)).lastLoadDataWithBaseURL != null } }
        // Signals that the new service is ready, so it goes on to open the path.
        AppletRun.serviceReady(screen)
        waitFor { screen.finAppletContainer.currentPage()?.pagePath?.startsWith("pages/detail/index") == true }
        // The query after '?' becomes launchParams: "pages/detail/index?x=1" gives "x=1".
        assertEquals("x=1", screen.mFinAppInfo.startParams!!.launchParams)
    }

    @Test
    fun theManagedAppletsAndTheirVersionsComeFromTheStore() {
        // No userId is set yet, so the list call fails.
        assertEquals("manageAppletGetList:fail", errMsg(answer(screen, "manageAppletGetList")))
        screen.getAppContext().finAppConfig.userId = "u1"

        // The store's body is nested as answer.data.data.
        val list = JSONObject(answer(screen, "manageAppletGetList")).getJSONObject("data").getJSONObject("data")
        assertEquals(2, list.getInt("total"))
        // Listed in the order manage.json gives for u1.
        assertEquals(listOf(APP_ID, OTHER_ID), (0 until 2).map { list.getJSONArray("list").getJSONObject(it).getString("appId") })
        assertEquals("Other", list.getJSONArray("list").getJSONObject(1).getString("name"))

        val versions = JSONObject(answer(screen, "manageAppletGetVersions", """{"appId":"$OTHER_ID"}"""))
            .getJSONObject("data").getJSONObject("data").getJSONArray("list")
        // OTHER_ID's description lists sequence 1 and then 2; the answer gives the highest
        // sequence first.
        assertEquals(listOf(2, 1), (0 until versions.length()).map { versions.getJSONObject(it).getInt("sequence") })
        assertEquals("1.0.2", versions.getJSONObject(0).getString("version"))

        // An applet the user doesn't manage: the store refuses, the call fails with its message.
        val refused = JSONObject(answer(screen, "manageAppletGetVersions", """{"appId":"nobody_app"}"""))
        // A refusal has no data field and a non-empty errMsg.
        assertTrue(refused.toString(), !refused.has("data") && refused.getString("errMsg").isNotEmpty())
    }

    @Test
    fun theFavouritesArePagedAndDeletedInTheStore() {
        screen.getAppContext().finAppConfig.userId = "u1"
        // The favourites file is written directly into the store's folder; the delete below is
        // checked against this same file.
        val file = File(store.dataDir, "favorites/u1.json").apply { parentFile!!.mkdirs(); writeText("""["a_app","b_app","c_app"]""") }

        // Page 1 with size 2 over three ids gives the first two ids, and total stays 3.
        val page = JSONObject(answer(screen, "favoriteAppletGetList", """{"pageNo":1,"pageSize":2}""")).getJSONObject("data")
        assertEquals(3, page.getInt("total"))
        assertEquals("""["a_app","b_app"]""", page.getJSONArray("list").toString())

        assertEquals("""{"errMsg":"favoriteAppletDelete:ok"}""", answer(screen, "favoriteAppletDelete", """{"appId":"b_app"}"""))
        // The store rewrote the file without b_app and kept the order of the rest.
        assertEquals(listOf("a_app", "c_app"), JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getString(it) } })
        // Deleting an id that is no longer listed fails.
        assertEquals("""{"errMsg":"favoriteAppletDelete:fail"}""", answer(screen, "favoriteAppletDelete", """{"appId":"b_app"}"""))
        assertEquals(2, JSONObject(answer(screen, "favoriteAppletGetList", """{"pageNo":1,"pageSize":5}""")).getJSONObject("data").getInt("total"))
    }

    @Test
    fun aCustomEventIsRecordedWithItsName() {
        // Without eventId the event is refused.
        assertEquals("""{"errMsg":"reportEvent:fail"}""", answer(screen, "reportEvent", """{"data":{"a":1}}"""))
        ShadowLog.clear()
        assertEquals("""{"errMsg":"reportEvent:ok"}""", answer(screen, "reportEvent", """{"eventId":"clicked","data":{"a":1}}"""))
        // The log line appears after the answer, so the test waits for it.
        waitFor { ShadowLog.getLogs().any { it.msg.startsWith("custom event appId=$APP_ID") } }
        val log = ShadowLog.getLogs().first { it.msg.startsWith("custom event appId=$APP_ID") }.msg
        // The log carries eventId as eventName, together with the data fields.
        assertTrue(log, log.contains("\"eventName\":\"clicked\"") && log.contains("\"a\":1"))
        // An APM metric is answered as well.
        assertEquals("""{"errMsg":"reportApmMonitor:ok"}""", answer(screen, "reportApmMonitor", """{"eventType":"perf","eventName":"load"}"""))
    }

    companion object {
        const val APP_ID = "applet_api_app"
        const val OTHER_ID = "other_app"
        /**
         * Not private, because the favourites test writes into its data folder.
         */
        lateinit var store: StoreFixture

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // The main applet has a service page that loads service-main.js, and two pages with
            // home listed first in app-config.
            store = AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index", "pages/detail/index"]}""",
                    "pages/home/index.html" to "<html>home</html>",
                    "pages/detail/index.html" to "<html>detail</html>"
                )
            )
            // OTHER_ID exists only as a description, with two versions and no archive.
            File(store.dataDir, "applets/$OTHER_ID.json").writeText(
                """{"info": {"name": "Other", "logo": "https://img.example/o.png"},
                   "versions": [{"sequence": 1, "version": "1.0.1"}, {"sequence": 2, "version": "1.0.2", "versionDescription": "second"}]}"""
            )
            // u1 manages both applets, in this order.
            File(store.dataDir, "manage.json").writeText("""{"u1": ["$APP_ID", "$OTHER_ID"]}""")
        }
    }
}
