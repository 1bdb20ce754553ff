/*
 * Runs an applet through its service start-up and its API bridge under Robolectric. Each test gets
 * a fresh applet process from startAppletProcess and hands it back in endAppletProcess, while the
 * applet's files are stored once for the whole class. The first test uses start, which leaves the
 * service unready, so it can check the engine and the service page first. It then signals
 * readiness with serviceReady and checks the first page. The second test uses startReady and reads
 * the script that each bridge call makes the service evaluate.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.call
import com.syvonix.lib.applet.AppletRun.serviceReady
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.ipc.AppletAidlService
import com.syvonix.lib.applet.ipc.AppletProcessStarter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The applet's service, behind the SDK-key check: the screen is started as
 * [AppletProcessStarter] starts it once the check has passed, in the applet process (SmallApp's
 * extension APIs handed over) and bound to the host's [AppletAidlService]; [AppletRun] plays the
 * framework's part.
 */
@RunWith(RobolectricTestRunner::class)
class AppServiceBridgeTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun theAppletOpensToItsFirstPageOnceTheServiceIsReady() {
        // start stops before the service reports ready, so no page is loaded yet and the service
        // page's own load can be checked on its own.
        val screen = AppletRun.start(APP_ID)
        val service = screen.finAppletContainer.appService!!
        // No J2V8 runtime here: the web-view engine, on the system web view (no X5).
        assertTrue(service.getJsEngine() is WebViewEngine)
        val source = File(screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen))
        val loaded = shadowOf(serviceView(screen)).lastLoadDataWithBaseURL
        // The base URL ends in a slash so that the relative service-main.js named in the stored
        // service.html resolves inside the applet's source directory.
        assertEquals("file://${source.absolutePath}/", loaded.baseUrl)
        assertTrue(loaded.data.contains("<script src=\"service-main.js\"></script>"))
        // The service's framework script is expected to sit as a plain file in the framework
        // directory.
        assertTrue(File(screen.finAppletContainer.appConfig.getFrameworkDir(screen), "service.js").isFile)

        serviceReady(screen)

        // The page opened is the first entry of pages in app-config.json, pages/home/index, with
        // .html added under the source directory.
        val page = screen.finAppletContainer.currentPage()!!
        assertEquals("file://${source.absolutePath}/pages/home/index.html", shadowOf(systemWebView(page)).lastLoadedUrl)
        assertTrue(service.isServiceReady)
    }

    @Test
    fun apiCallsFromTheServiceAnswerWithTheirCallbackId() {
        // Each answer is the script the service evaluated, and the callback id passed in comes
        // back as its first argument: the id is how a call is matched to its answer.
        val screen = AppletRun.startReady(APP_ID)
        val serviceView = serviceView(screen)

        // An extension API that SmallApp hands over in the applet process.
        assertEquals(
            "ServiceJSBridge.invokeCallbackHandler(7,{\"nickName\":\"张三\",\"errMsg\":\"getUserProfile:ok\"})",
            call(serviceView, "getUserProfile", "7")
        )
        // The SDK's own API class: authorize names no scope, so it fails without asking the user.
        assertEquals(
            "ServiceJSBridge.invokeCallbackHandler(8,{\"errMsg\":\"authorize:fail invalid scope\"})",
            call(serviceView, "authorize", "8")
        )
        // A name no API serves, here or in the host process.
        assertEquals(
            "ServiceJSBridge.invokeCallbackHandler(9,{\"errMsg\":\"noSuchApi:fail not supported\"})",
            call(serviceView, "noSuchApi", "9")
        )
    }

    companion object {
        const val APP_ID = "svc_app"

        /** The store: the applet (service page, config, two pages) and the framework stand-in. */
        @BeforeClass
        @JvmStatic
        fun startStore() {
            // This runs once for the class, and every test's applet is started from these four
            // files under APP_ID.
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index", "pages/about/index"]}""",
                    "pages/home/index.html" to "<html>home</html>",
                    "pages/about/index.html" to "<html>about</html>"
                )
            )
        }
    }
}
