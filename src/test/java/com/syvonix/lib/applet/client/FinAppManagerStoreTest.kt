/*
 * Runs the SDK client, already initialised in the Robolectric host process, against a local
 * StoreFixture HTTP server whose URL is handed over through the smallapp.apiUrl system property
 * before any test runs. Each test makes one FinAppManager or AppletInfoLoader call and blocks on a
 * CountDownLatch until its callback fires. It then checks the answer and, where it matters, the
 * requests the fixture's server recorded. Answer collects the single success or error of a call.
 * The app, manager and storeConfig getters read FinAppClient's static state afresh on each use, so
 * they fail with a null assertion if init has not succeeded.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.appinfo.AppletInfoLoader
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.model.CheckLicenseResult
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.utils.MD5Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

/**
 * SmallApp started in the host process against the stand-in store: what init sets up, the SDK-key
 * check in front of every remote start, and behind it the manager's and the store's own calls.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppManagerStoreTest {

    companion object {
        /**
         * Shared by every test in the class and set once by startStore before any of them.
         */
        lateinit var store: StoreFixture

        @BeforeClass
        @JvmStatic
        fun startStore() {
            store = StoreFixture()
            // Set only after the fixture exists, so the property carries its real URL; the first
            // test expects the configured store's apiServer to equal this same URL.
            System.setProperty("smallapp.apiUrl", store.url)
        }
    }

    /** The one answer of a call: its result or its error. */
    class Answer<T> : FinSimpleCallback<T>() {
        /**
         * Either callback counts it down, so await returns after the first answer, whichever kind
         * it is.
         */
        val done = CountDownLatch(1)
        var result: T? = null
        var code: Int? = null
        var error: String? = null

        override fun onSuccess(result: T) {
            this.result = result
            done.countDown()
        }

        override fun onError(code: Int, error: String?) {
            this.code = code
            this.error = error
            done.countDown()
        }

        /**
         * Blocks through StoreFixture.await until a callback has fired, then returns this same
         * Answer so a call can chain straight into .code or .result.
         */
        fun await(): Answer<T> = also { StoreFixture.await(done) }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = FinAppClient.finAppManager!!
    /**
     * single() throws unless exactly one store is configured, so every use also asserts that init
     * set up one store.
     */
    private val storeConfig get() = FinAppClient.finAppConfig!!.finStoreConfigs.single()

    @Test
    fun initSetsUpTheStoreAndItsLicenceRequestIsRefused() {
        assertTrue(FinAppClient.initSuccess)
        assertEquals(store.url, storeConfig.apiServer)
        assertEquals("SM", storeConfig.cryptType)

        // The manager's store asks the server for its licence; the stand-in refuses, so no licence
        // is kept and the manager's licence check reports the failed request.
        val checked = CountDownLatch(1)
        var result: CheckLicenseResult? = null
        // Only onResult is used: the licence check delivers a JSON CheckLicenseResult there,
        // parsed with the shared gSon.
        manager.checkLicenseConfig(store.url, false, object : IpcCallback.Stub() {
            override fun onSuccess(result: String?) {}
            override fun onError(code: Int, message: String?) {}
            override fun onResult(json: String?) {
                result = gSon.fromJson(json, CheckLicenseResult::class.java)
                checked.countDown()
            }
        })
        StoreFixture.await(checked)
        assertFalse(result!!.licenseRequestSuccess)
        // Asked twice: by the store init made, and by the check.
        val end = System.currentTimeMillis() + 5000
        while (store.server.requests().count { it.path == "/api/v1/mop/runtime/control/config-info" } < 2) {
            assertTrue("the store asked for its licence", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // The licence would be kept under the store URL plus _cipherText; finding no value means
        // the refused request cached nothing.
        assertNull(app.getSharedPreferences("fin_applet_license_config", Context.MODE_PRIVATE)
            .getString("${store.url}_cipherText", null))
    }

    @Test
    fun startAppletFailsTheKeyCheckAndAnUnknownServer() {
        // Builds a request with only appId and apiServer set, starts it and blocks until the start
        // answers.
        fun start(appId: String, apiServer: String) = Answer<String>().also {
            manager.startApplet(app, RemoteFinAppletRequest().also { r -> r.appId = appId; r.apiServer = apiServer }, it)
        }.await()

        // The placeholder key fails the check before the store is asked for the applet, known or not.
        val asked = store.server.requests().size
        assertEquals(10000, start("demo-one", store.url).code)
        assertEquals(10000, start("demo-none", "").code)
        // drop(asked) keeps only the new requests, and none of them may touch the gray-release
        // path.
        assertFalse(store.server.requests().drop(asked).any { it.path.contains("runtime/gray-release") })
        // A server the app was not configured with has no store.
        assertEquals(11002, start("demo-one", "http://127.0.0.1:9").code)
    }

    @Test
    fun theStoresAppletInfoMakesTheRecordAndAnUnknownIdFails() {
        // The loader is built from the client's config and its one store, so the store's
        // applet-info request runs without going through startApplet.
        val loader = AppletInfoLoader(app, FinAppClient.finAppConfig!!, storeConfig)
        // Folds the loader's two callbacks into one pair: the applet on success or the ApiError on
        // failure, with the other side null.
        fun fetch(appId: String): Pair<FinApplet?, ApiError?> {
            val done = CountDownLatch(1)
            var answer: Pair<FinApplet?, ApiError?> = null to null
            // Only the appId and the release type are given; every other argument is null, false
            // or empty.
            loader.fetchAppletByVersion(false, appId, "release", null, null, emptyList(), null, null,
                { answer = it to null; done.countDown() }, { answer = null to it; done.countDown() })
            StoreFixture.await(done)
            return answer
        }

        val applet = fetch("demo-one").first!!
        assertEquals("Demo demo-one", applet.name)
        assertEquals("https://img.example/demo-one.png", applet.icon)
        assertEquals("the demo-one applet", applet.description)
        assertEquals("1.0.3", applet.version)
        assertEquals(3, applet.sequence)
        assertEquals("2.1.0", applet.frameworkVersion)
        // The download URL lies under the store's /files path, and fileMd5 is the MD5 of the
        // archive text the fixture serves.
        assertEquals("${store.url}/files/demo-one.zip", applet.url)
        assertEquals(MD5Utils.md5("archive of demo-one"), applet.fileMd5)
        assertEquals(store.url, applet.apiUrl)

        val error = fetch("demo-none").second!!
        // The server's 404 status comes back from getErrorLocalCode, and the message names the
        // unknown id.
        assertEquals(404, error.getErrorLocalCode(app))
        assertTrue(error.getErrorMsg(app).contains("demo-none"))
    }

    @Test
    fun searchAndWeChatQrCodesAreAnsweredByTheStore() {
        fun search(text: String) = Answer<SearchAppletResponse>().also {
            manager.searchApplets(SearchAppletRequest(store.url, text), it)
        }.await().result!!

        // Upper-case DEMO still finds both applets named Demo, so the store's match ignores case;
        // two matches only demo-two.
        val both = search("DEMO")
        assertEquals(2, both.total)
        // Entries in list are maps, so ids and names are read by key.
        assertEquals(setOf("demo-one", "demo-two"), both.list!!.map { it["appId"] }.toSet())
        assertEquals(listOf("Demo demo-two"), search("two").list!!.map { it["name"] })

        for (appId in listOf("demo-one", "demo-two")) {
            val parsed = Answer<ParsedAppletInfo?>().also {
                // The QR URL ends with the appId, and the store answers it with that id and a
                // pages/<id>/index path.
                manager.parseAppletInfoFromWXQrCode("https://wx.example/q/$appId", store.url, it)
            }.await().result
            assertEquals(ParsedAppletInfo(appId, "pages/$appId/index"), parsed)
        }
    }

    @Test
    fun storeErrorsReachTheCallbacks() {
        // The server's error answer comes through with its status and message.
        val unknownCode = Answer<ParsedAppletInfo?>().also {
            // The store does not know this code; its error status and message become the
            // callback's code and error.
            manager.parseAppletInfoFromWXQrCode("https://wx.example/q/nothing", store.url, it)
        }.await()
        assertEquals(404, unknownCode.code)
        assertEquals("unknown qrcode", unknownCode.error)

        // A server the app has no store for is refused before any request.
        val noStore = Answer<SearchAppletResponse>().also {
            // The same unconfigured loopback server as in the start test gets the same code,
            // 11002, for a search.
            manager.searchApplets(SearchAppletRequest("http://127.0.0.1:9", "demo"), it)
        }.await()
        assertEquals(11002, noStore.code)
    }
}
