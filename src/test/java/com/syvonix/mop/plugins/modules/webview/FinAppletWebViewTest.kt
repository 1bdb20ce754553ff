/*
 * Inserts an H5 web view into an applet page and follows its calls. The page's bridge sends
 * insertHTMLWebView with a file URL into the stored applet's h5/index.html, and the test checks
 * the loaded URL, the layout's visibility and the progress bar. Calls from the H5 side go through
 * webInvokeHandler to the screen's APIs. RecordingWebView captures evaluated scripts in a list
 * that is cleared before each test.
 */
package com.syvonix.mop.plugins.modules.webview

import android.view.View
import android.widget.ProgressBar
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.mop.plugins.PluginCalls
import com.syvonix.mop.plugins.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** An applet page's `<web-view>`: the H5 page shows in [FinAppletWebView] and its calls reach the API registry. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class FinAppletWebViewTest {

    @Before
    fun start() {
        RecordingWebView.scripts.clear()
        AppletRun.startAppletProcess()
    }

    @After
    fun end() = AppletRun.endAppletProcess()

    @Test
    fun aWebViewComponentShowsTheH5PageWhoseCallsReachTheRegistry() {
        val screen = AppletRun.startReady(APP_ID)
        val page = screen.currentPage!!.getPageCore()
        val h5 = File(screen.mAppConfig.getMiniAppSourcePath(screen), "h5/index.html")
        val url = "file://${h5.absolutePath}"
        AppletRun.bridge(AppletRun.systemWebView(page.pageWebView))
            .invokeHandler("insertHTMLWebView", """{"src":"$url"}""", "1")
        // Insertion is asynchronous, so the layout is polled until it holds the web view.
        PluginCalls.waitFor { page.htmlWebLayout.getAppletWebView() != null }

        val appletWebView = page.htmlWebLayout.getAppletWebView()!!
        val h5View = AppletRun.systemWebView(appletWebView)
        assertEquals(url, shadowOf(h5View).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.htmlWebLayout.visibility)
        assertNotNull(appletWebView.findViewById<ProgressBar>(R.id.progressBar))

        // The H5 page's call (FinJSCore.webInvokeHandler) runs the screen's storage API.
        AppletRun.bridge(h5View).webInvokeHandler("setStorage", """{"key":"from_h5","data":"hello"}""", "2")
        // Reading the key back through the screen's getStorageSync shows that the H5 write reached
        // the same storage.
        PluginCalls.waitFor { AppletRun.answerSync(screen, "getStorageSync", """{"key":"from_h5"}""")!!.contains("hello") }
        // initPage answers the page with its web view's id.
        AppletRun.bridge(h5View).webInvokeHandler("initPage", "{}", "3")
        // The answer is a script passing callback id 3 and the web view's id to
        // webInvokeCallbackHandler.
        PluginCalls.waitFor { RecordingWebView.scripts.any { it == "FinChatJSBridge.webInvokeCallbackHandler(3,${appletWebView.getWebViewId()})" } }

        AppletRun.bridge(AppletRun.systemWebView(page.pageWebView)).invokeHandler("removeHTMLWebView", "{}", "4")
        PluginCalls.waitFor { page.htmlWebLayout.getAppletWebView() == null }
        // Removal both clears the layout's web view and hides the layout.
        assertEquals(View.GONE, page.htmlWebLayout.visibility)
    }

    companion object {
        const val APP_ID = "plugin_webview_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // The src URL points to this extra file, which is stored next to the ONE_PAGE files.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE + ("h5/index.html" to "<html><body>h5</body></html>"))
        }
    }
}
