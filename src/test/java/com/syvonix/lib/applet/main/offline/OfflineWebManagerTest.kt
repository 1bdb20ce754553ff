/*
 * Checks an applet whose stored description sets projectType to offlineWeb. Rather than starting a
 * service and page web views, the container shows one web view inside its webContainer. That view
 * loads the entry file named by packageExtConfig.json from the unpacked package. The test waits
 * for the container to appear and then for the load, checks the loading page and service state,
 * and finally calls an API through the page's bridge.
 */
package com.syvonix.lib.applet.main.offline

import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.AppletRun.waitFor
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
 * An applet whose store config asks for offline web, started behind the key check: its page comes
 * from its package (packageExtConfig.json's root and entry file) in the offline web layout, the
 * loading page goes, and the page's scripts reach the applet's APIs.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineWebManagerTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun anOfflineWebAppletLoadsItsEntryPageFromItsPackage() {
        val screen = AppletRun.launch(APP_ID)
        val container = screen.finAppletContainer
        // The web container exists only once the launch has got far enough, so its lookup is
        // polled.
        waitFor { container.containerView.findViewById<View>(com.syvonix.lib.applet.R.id.webContainer) != null }
        val webContainer = container.containerView.findViewById<View>(com.syvonix.lib.applet.R.id.webContainer)
        val view = systemWebView(webContainer)
        val source = File(container.appConfig.getMiniAppSourcePath(screen)).absolutePath
        waitFor { shadowOf(view).lastLoadedUrl != null }
        // A miniprogramRoot of web plus an entryFile of index.html gives web/index.html under the
        // source directory.
        assertEquals("file://$source/web/index.html", shadowOf(view).lastLoadedUrl)
        // Confirms the stored file was unpacked at that path with its content intact.
        assertTrue(File(source, "web/index.html").readText().contains("offline page"))
        // The launch has succeeded: the loading page is gone, the applet's service never started.
        assertEquals(View.GONE, container.getLoadingPage().visibility)
        assertEquals(null, container.appService)

        // The page's scripts call the applet's APIs through its bridge.
        bridge(view).invokeHandler("setStorage", """{"key":"k","data":"v"}""", "7")
        // The answer comes back as script evaluated in the page, with the callback id 7 as its
        // first argument, so the test waits for that id before reading the message.
        waitFor { shadowOf(view).lastEvaluatedJavascript?.contains("(7,") == true }
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("setStorage:ok"))
    }

    companion object {
        const val APP_ID = "offline_web_app"

        @BeforeClass
        @JvmStatic
        fun store() {
            // No app-config.json or service page is stored here, only the package config and the
            // entry page.
            val store = AppletRun.store(
                APP_ID, mapOf(
                    "packageExtConfig.json" to """{"miniprogramRoot": "web", "entryFile": "index.html"}""",
                    "web/index.html" to "<html><title>Offline</title>offline page</html>"
                )
            )
            val description = File(store.dataDir, "applets/$APP_ID.json")
            // The same text replace used for other project types, here setting projectType to
            // offlineWeb in the description's info object.
            description.writeText(description.readText().replace("\"info\": {", "\"info\": {\"projectType\": \"offlineWeb\", "))
        }
    }
}
