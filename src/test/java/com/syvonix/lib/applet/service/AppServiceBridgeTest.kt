package com.syvonix.lib.applet.service

import android.app.ActivityManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.AppletAidlService
import com.syvonix.lib.applet.ipc.AppletProcessStarter
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.stubs.store.StoreServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import android.webkit.WebView as SystemWebView

/**
 * The applet's service of issue 6, behind the SDK-key check: the screen is started as
 * [AppletProcessStarter] starts it once the check has passed, in the applet process (SmallApp's
 * extension APIs handed over) and bound to the host's [AppletAidlService]. Robolectric's web view
 * runs no script, so the test plays the framework's part: it calls the service web view's bridge
 * object as the framework's service.js does and reads what the engine sends back into the web view.
 */
@RunWith(RobolectricTestRunner::class)
class AppServiceBridgeTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startAppletProcess() {
        StoreFixture.bindHostServiceOnWifi(app)
        // SmallApp started again in the applet process: it hands over its extension APIs.
        val process = ActivityManager.RunningAppProcessInfo(
            app.packageName + FinAppClient.APPLET_PROCESS_SUFFIX, Process.myPid(), null
        )
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        app.onCreate()
    }

    /** The applet process ends: the next test class's host process has no applet config. */
    @After
    fun endAppletProcess() {
        FinAppEnv::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theAppletOpensToItsFirstPageOnceTheServiceIsReady() {
        val screen = start()
        val service = screen.finAppletContainer.appService!!
        // No J2V8 runtime here: the web-view engine, on the system web view (no X5).
        assertTrue(service.getJsEngine() is WebViewEngine)
        val serviceView = systemWebView(service)
        val source = File(screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen))
        val loaded = shadowOf(serviceView).lastLoadDataWithBaseURL
        assertEquals("file://${source.absolutePath}/", loaded.baseUrl)
        assertTrue(loaded.data.contains("<script src=\"service-main.js\"></script>"))
        assertTrue(File(screen.finAppletContainer.appConfig.getFrameworkDir(screen), "service.js").isFile)

        serviceReady(screen)

        val page = screen.finAppletContainer.currentPage()!!
        assertEquals("file://${source.absolutePath}/pages/home/index.html", shadowOf(systemWebView(page)).lastLoadedUrl)
        assertTrue(service.isServiceReady)
    }

    @Test
    fun apiCallsFromTheServiceAnswerWithTheirCallbackId() {
        val screen = start()
        serviceReady(screen)
        val serviceView = systemWebView(screen.finAppletContainer.appService!!)

        // An extension API that SmallApp hands over in the applet process.
        assertEquals(
            "ServiceJSBridge.invokeCallbackHandler(7,{\"nickName\":\"张三\",\"errMsg\":\"getUserProfile:ok\"})",
            call(serviceView, "getUserProfile", "7")
        )
        // The SDK's own API class.
        assertEquals(
            "ServiceJSBridge.invokeCallbackHandler(8,{\"errMsg\":\"authorize:ok\"})",
            call(serviceView, "authorize", "8")
        )
        // A name no API serves, here or in the host process.
        assertEquals(
            "ServiceJSBridge.invokeCallbackHandler(9,{\"errMsg\":\"noSuchApi:fail not supported\"})",
            call(serviceView, "noSuchApi", "9")
        )
    }

    // ---- the program's calls, and the framework's part ----

    /** Starts the screen as the manager does once the key check has passed; waits for the service load. */
    private fun start(): FinAppHomeActivity {
        val info = FinAppInfo().apply {
            appId = APP_ID
            appType = "release"
            finStoreConfig = FinAppClient.getFinAppConfig()!!.finStoreConfigs!![0]
        }
        while (shadowOf(app).nextStartedActivity != null) continue
        AppletProcessStarter.start(app, info)
        val screen = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor { screen.finAppletContainer.appService?.let { shadowOf(systemWebView(it)).lastLoadDataWithBaseURL } != null }
        return screen
    }

    /** What service.js does once its page has loaded: start and ready, with the applet's config. */
    private fun serviceReady(screen: FinAppHomeActivity) {
        val core = bridge(systemWebView(screen.finAppletContainer.appService!!))
        val config = File(screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen), "app-config.json").readText()
        core.publishHandler(AppService.CUSTOM_EVENT_SERVICE_START, config, "[]")
        core.publishHandler(AppService.CUSTOM_EVENT_SERVICE_READY, config, "[]")
        waitFor { screen.finAppletContainer.currentPage() != null }
    }

    /** Calls the API [name] as ServiceJSBridge.invoke does; returns the script the engine answers with. */
    private fun call(view: SystemWebView, name: String, callbackId: String): String {
        val before = shadowOf(view).lastEvaluatedJavascript
        bridge(view).invokeHandler(name, "{}", callbackId)
        waitFor { shadowOf(view).lastEvaluatedJavascript.let { it != before && it.contains("($callbackId,") } }
        return shadowOf(view).lastEvaluatedJavascript
    }

    private fun bridge(view: SystemWebView) = shadowOf(view).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME) as FinWebView.JsInterface

    private fun systemWebView(root: View): SystemWebView = findSystemWebView(root) ?: error("no web view in $root")

    private fun findSystemWebView(view: View): SystemWebView? = when (view) {
        is SystemWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSystemWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    companion object {
        const val APP_ID = "svc_app"

        /** The store: the applet (service page, config, first page) and the framework stand-in. */
        @BeforeClass
        @JvmStatic
        fun startStore() {
            val store = StoreFixture(APP_ID)
            StoreServer.putFramework(store.dataDir, File("stubs/framework"), "2.1.0", 1)
            val config = """{"pages": ["pages/home/index", "pages/about/index"]}"""
            File(store.dataDir, "$APP_ID.zip").writeBytes(
                passwordZip(
                    mapOf(
                        "source/service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                        "source/app-config.json" to config,
                        "source/pages/home/index.html" to "<html>home</html>",
                        "source/pages/about/index.html" to "<html>about</html>"
                    )
                )
            )
            System.setProperty("smallapp.apiUrl", store.url)
        }

        /** The applet archive as the store serves it: a zip with the applet's password. */
        private fun passwordZip(entries: Map<String, String>): ByteArray {
            val password = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest("miniprogram$APP_ID".toByteArray())))
            val tmp = Files.createTempFile("zip", ".zip").toFile().also { it.delete() }
            ZipFile(tmp, password.toCharArray()).use { zip ->
                entries.forEach { (n, c) ->
                    zip.addStream(c.byteInputStream(), ZipParameters().apply {
                        isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD; fileNameInZip = n
                    })
                }
            }
            return tmp.readBytes()
        }
    }
}
