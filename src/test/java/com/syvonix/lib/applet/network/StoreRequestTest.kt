/*
 * Sends store requests straight through CryptoRequestFactory and AppletInfoLoader against two
 * local store fixtures, then reads back what each fixture's server received. The request's store
 * config travels as a JSON string. StoreConfigInterceptor reads that config to pick the target
 * server and headers, and the servers check signatures against the fixture's secret. The class
 * setup starts both fixtures and points the API URL property at the first. The two tests share
 * these fixtures and their request logs, so assertions look at the latest matching request.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.appinfo.AppletInfoLoader
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.PrivateReportReq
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
 * Store requests as SmallApp's SDK sends them to the stand-in: signed with the store's secret
 * (MD5 or SM3, query or body), and sent by [StoreConfigInterceptor] to the server and with the
 * headers the request's store config names.
 */
@RunWith(RobolectricTestRunner::class)
class StoreRequestTest {

    companion object {
        /** The store's applet search, the call these tests sign. */
        const val SEARCH = "/api/v1/mop/runtime/search/app"

        lateinit var store: StoreFixture
        /**
         * A second store with its own applet, demo-other, used to tell which server a request
         * reached.
         */
        lateinit var other: StoreFixture

        @BeforeClass
        @JvmStatic
        fun startStores() {
            store = StoreFixture()
            other = StoreFixture("demo-other")
            // Requests whose config cannot be read go to this store, as the last test checks.
            System.setProperty("smallapp.apiUrl", store.url)
        }
    }

    /**
     * Builds a config with the fixture's key. By default both the API and APM servers are the
     * first store, with SM signing, the real secret, no fingerprint and no encrypted server data.
     */
    private fun config(apiServer: String = store.url, apmServer: String = apiServer, cryptType: String = "SM",
                       secret: String = StoreFixture.SDK_SECRET, fingerprint: String = "", encrypt: Boolean = false) =
        FinStoreConfig(StoreFixture.SDK_KEY, secret, apiServer, apmServer, fingerprint = fingerprint,
            cryptType = cryptType, encryptServerData = encrypt)

    /**
     * Searches through the plain factory with the config as a JSON string; execute runs the call
     * synchronously and returns the Response.
     */
    private fun search(config: String, text: String = "demo") = CryptoRequestFactory.plain().searchApplets(config, text).execute()

    @Test
    fun requestsAreSignedWithTheStoresSecretByMd5OrSm() {
        // Query signs: the server recomputes them with the key's secret, by the header's crypt type.
        for (type in listOf("MD5", "SM")) {
            // The search text one finds only demo-one.
            val signed = search(gSon.toJson(config(cryptType = type)), "one")
            assertEquals(type, 200, signed.code())
            assertEquals(listOf("demo-one"), signed.body()!!.data.list!!.map { it["appId"] })
            // The crypt type goes out in the mop-encryption-type header, unchanged for both MD5
            // and SM.
            assertEquals(type, store.server.requests().last { it.path == SEARCH }.headers["mop-encryption-type"])

            // Signing with the wrong secret makes the server refuse with 403 and FS_SIGN_INVALID.
            val forged = search(gSon.toJson(config(cryptType = type, secret = "NOT_THE_SECRET")))
            assertEquals(403, forged.code())
            assertEquals("FS_SIGN_INVALID", ApiError.convert(forged).errorCode)
        }

        // Body signs: the plain gray request signs timestamp and uuid; the encrypted one (V2) also
        // signs its gray rules, and its answer comes back sealed with the secret.
        for (encrypt in listOf(false, true)) {
            // A loader built directly with the store config; encrypt chooses between the plain and
            // the sealed form of the gray request.
            val loader = AppletInfoLoader(RuntimeEnvironment.getApplication(), FinAppClient.finAppConfig!!,
                config(cryptType = "MD5", encrypt = encrypt))
            val done = CountDownLatch(1)
            var applet: FinApplet? = null
            // Asks for demo-two at release with one gray rule, xUserId u-1. Success stores the
            // applet, and both callbacks release the latch.
            loader.fetchAppletByVersion(false, "demo-two", "release", null, null,
                listOf(GrayAppletVersionConfig("xUserId", "u-1")), null, null,
                { applet = it; done.countDown() }, { done.countDown() })
            // Waits for either callback; a failure leaves applet null, so the next assertion
            // fails.
            StoreFixture.await(done)
            // Both forms must yield the download URL the fixture serves for demo-two.
            assertEquals("encrypted: $encrypt", "${store.url}/files/demo-two.zip", applet?.url)
        }
    }

    @Test
    fun theStoreConfigPicksTheServerAndTheHeaders() {
        // The Retrofit base names SmallApp's store; a request whose config names another server
        // goes there, with that store's key, SDK version, crypt type and language, and without
        // the config header itself.
        val elsewhere = search(gSon.toJson(config(apiServer = other.url, fingerprint = "fp-1")))
        assertEquals(listOf("demo-other"), elsewhere.body()!!.data.list!!.map { it["appId"] })
        val sent = other.server.requests().last()
        assertEquals(SEARCH, sent.path)
        assertEquals(StoreFixture.SDK_KEY, sent.headers["mop-sdk-key"])
        assertEquals("android_2.43.9", sent.headers["mop-sdk-version"])
        assertEquals("SM", sent.headers["mop-encryption-type"])
        assertEquals("fp-1", sent.headers["mop-sdk-fingerprint"])
        assertEquals(java.util.Locale.getDefault().language, sent.headers["lang"])
        // The config travels in its own header, and that header is removed before the request is
        // sent.
        assertNull(sent.headers["fin-applet-store-config-json"])

        search(gSon.toJson(config()))
        // An empty fingerprint sends no fingerprint header at all.
        assertFalse(store.server.requests().last { it.path == SEARCH }.headers.containsKey("mop-sdk-fingerprint"))

        // The private report goes to the APM server, other calls to the API server.
        val reports = other.server.requests().size
        // The request count taken just before lets drop(reports) pick out only this call.
        // uploadPrivateReport goes to the config's APM server, which here is the other store.
        CryptoRequestFactory.plain().uploadPrivateReport(gSon.toJson(config(apmServer = other.url)),
            PrivateReportReq("demo-one"), "identity").execute()
        assertEquals("/api/v1/mop/runtime/data-report/apm/private", other.server.requests().drop(reports).single().path)

        // A config that can't be read leaves the URL as built and sends only the default headers.
        RetrofitProvider.reset()
        // After RetrofitProvider.reset, a config string that is not JSON leaves the request on the
        // default base, the first store.
        val unread = CryptoRequestFactory.plain().uploadPrivateReport("not a config", PrivateReportReq("demo-one"), "identity").execute()
        // Without a key the server rejects the call with FS_SDK_KEY_INVALID.
        assertEquals(403, unread.code())
        assertEquals("FS_SDK_KEY_INVALID", ApiError.convert(unread).errorCode)
        val bare = store.server.requests().last { it.path.endsWith("data-report/apm/private") }
        // The default headers are an empty key, the MD5 crypt type and a lang header.
        assertEquals("", bare.headers["mop-sdk-key"])
        assertEquals("MD5", bare.headers["mop-encryption-type"])
        assertTrue(bare.headers.containsKey("lang"))
    }
}
