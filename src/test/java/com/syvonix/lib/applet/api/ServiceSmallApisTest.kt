/*
 * Checks the service's smaller APIs against a store built once per class, whose applet has two
 * extra scripts and an extInfo. Each test starts a fresh applet process and ends it afterwards.
 * Calls go through AppletRun's answer and answerSync helpers. The tests check the JSON answers and
 * also the state each call leaves behind: the runtime's performance list, the user key kept
 * between calls together with the store's request log, and the top page's toast view.
 */
package com.syvonix.lib.applet.api

import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.answerSync
import com.syvonix.lib.applet.StoreFixture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

/**
 * The service's smaller APIs through its bridge: addPerformance, getGlobalVariables, loadJsFiles,
 * getLatestUserKey (the key the stand-in store works out for the user), getFinstoreConfig
 * (what the store gives the applet's release) and the top page's toasts.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceSmallApisTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun performanceGlobalsScriptsAndStoreConfig() {
        val screen = AppletRun.startReady(APP_ID)
        // The runtime's performance manager, read back after addPerformance to see what the call
        // stored.
        val performances = screen.finAppletContainer.getAppletRuntime().performanceManager

        assertEquals("{\"errMsg\":\"addPerformance:ok\"}", answer(screen, "addPerformance",
            """{"performances":[{"entryType":"render","name":"firstRender","timestamp":5,"duration":42}]}"""))
        // The new entry is expected to be last in the list, with its name and duration taken from
        // the posted JSON.
        val added = performances.getPerformanceList()!!.last()
        assertEquals("firstRender", added.name)
        assertEquals(42L, added.duration)
        // No performances array: the call fails.
        assertEquals("{\"errMsg\":\"addPerformance:fail\"}", answer(screen, "addPerformance", "{}"))

        // answerSync gives a nullable answer; the !! makes a missing answer fail the test right
        // here.
        val globals = JSONObject(answerSync(screen, "getGlobalVariables")!!)
        assertEquals("getGlobalVariables:ok", globals.getString("errMsg"))
        assertEquals("String", globals.getString("dataType"))
        assertTrue(globals.has("_launchOption"))

        // Both paths are resolved against the files the store's applet was given in store() below.
        val scripts = JSONObject(answerSync(screen, "loadJsFiles", """{"paths":["lib/a.js","lib/b.js"]}""")!!)
        assertEquals("loadJsFiles:ok", scripts.getString("errMsg"))
        // Scripts come back in the order of the requested paths.
        assertEquals("var a = 1;", scripts.getJSONArray("scripts").getString(0))
        assertEquals("var b = 2;", scripts.getJSONArray("scripts").getString(1))
        // A file the applet lacks gives an empty script; no paths at all: no answer, so the call fails.
        assertEquals("", JSONObject(answerSync(screen, "loadJsFiles", """{"paths":["lib/none.js"]}""")!!)
            .getJSONArray("scripts").getString(0))
        assertEquals("{\"errMsg\":\"loadJsFiles:fail not supported\"}", answerSync(screen, "loadJsFiles", "{}"))

        // The extInfo string written in store() comes back as the answer's own fields. errMsg is
        // removed so that only {"theme":"dark"} is compared.
        assertEquals("""{"theme":"dark"}""", answer(screen, "getFinstoreConfig").let { JSONObject(it).apply { remove("errMsg") }.toString() })
    }

    @Test
    fun theUsersKeyComesFromTheStoreAndIsKeptUntilItExpires() {
        val screen = AppletRun.startReady(APP_ID)
        // No user: the store makes no key.
        screen.finAppletContainer.finAppConfig.userId = null
        val noUser = answer(screen, "getLatestUserKey")
        // The store's status and message are passed through as errMsg.
        assertEquals("{\"errMsg\":\"400 no user to make a key for\"}", noUser)

        screen.finAppletContainer.finAppConfig.userId = "user-7"
        val key = JSONObject(answer(screen, "getLatestUserKey"))
        // The expected values are worked out here. encryptKey is the hex MD5 of
        // "small_apis_app:user-7", and iv is the first 16 hex characters of the MD5 of
        // "user-7:small_apis_app", so the two use the ids in opposite orders.
        assertEquals(md5("$APP_ID:user-7"), key.getString("encryptKey"))
        assertEquals(md5("user-7:$APP_ID").substring(0, 16), key.getString("iv"))
        assertEquals(1, key.getInt("version"))
        assertTrue(key.getLong("expireTime") > System.currentTimeMillis())
        // Store requests for a key so far; the second call must leave this count unchanged.
        val asked = store.server.requests().count { it.path.endsWith("get-latest-user-key") }

        // Not expired yet: the same key, the store not asked again.
        assertEquals(key.toString(), JSONObject(answer(screen, "getLatestUserKey")).toString())
        assertEquals(asked, store.server.requests().count { it.path.endsWith("get-latest-user-key") })
    }

    @Test
    fun toastsAndLoadingShowAndHideOnTheTopPage() {
        val screen = AppletRun.startReady(APP_ID)
        // The toast view of the page currently on top.
        val toast = screen.finAppletContainer.currentPage()!!.pageCore.toastView
        // Re-reads the visibility on each call, so each assertion sees the state after the latest
        // answer.
        val shown = { toast.visibility == View.VISIBLE }
        assertEquals("""{"errMsg":"showLoading:ok"}""", answer(screen, "showLoading", """{"title":"wait"}"""))
        assertTrue(shown() && toast.isLoading)
        // noConflict: a hideToast leaves the loading toast up, a hideLoading hides it.
        assertEquals("""{"errMsg":"hideToast:ok"}""", answer(screen, "hideToast", """{"noConflict":true}"""))
        assertTrue(shown())
        answer(screen, "hideLoading", """{"noConflict":true}""")
        assertFalse(shown())

        assertEquals("""{"errMsg":"showToast:ok"}""", answer(screen, "showToast", """{"title":"hi","duration":-1}"""))
        assertTrue(shown() && !toast.isLoading)
        // Without noConflict any hide closes what shows.
        answer(screen, "hideLoading")
        assertFalse(shown())
    }

    /**
     * Lower-case hex with two digits per byte, so 0x0a becomes "0a", giving the same form as the
     * store's key fields.
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val APP_ID = "small_apis_app"
        private lateinit var store: StoreFixture

        @BeforeClass
        @JvmStatic
        fun store() {
            // The applet gets the ONE_PAGE files plus two scripts with known contents.
            store = AppletRun.store(APP_ID, AppletRun.ONE_PAGE + mapOf("lib/a.js" to "var a = 1;", "lib/b.js" to "var b = 2;"))
            // The description the store already serves is rewritten before any test starts the
            // applet.
            val applet = File(store.dataDir, "applets/$APP_ID.json")
            val json = JSONObject(applet.readText())
            // extInfo is stored as a JSON string, not as an object.
            json.getJSONObject("info").put("extInfo", """{"theme":"dark"}""")
            applet.writeText(json.toString())
        }
    }
}
