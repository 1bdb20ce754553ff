/*
 * Robolectric tests that drive an applet page's `<web-view>` component from start to finish.
 * Before each test the shared script record is cleared and an applet process is started, and after
 * each test the process is ended. Each test starts the screen for the applet stored once for the
 * class, then inserts an H5 view through the page's own bridge call. Since the SDK handles these
 * calls asynchronously, results are awaited with PluginCalls.waitFor. One test follows the H5
 * page's calls into storage and initPage and then removes the view; the other passes resource
 * requests to the view's chrome client.
 */
package com.syvonix.mop.plugins.modules.webview

import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.widget.ProgressBar
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.PluginCalls
import com.syvonix.mop.plugins.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** An applet page's `<web-view>`: the H5 page shows in [FinAppletWebView] and its calls reach the API registry. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class FinAppletWebViewTest {

    @Before
    fun start() {
        // The recorded scripts are static state shared across tests, so they are cleared first;
        // otherwise a script left from an earlier test could satisfy a later waitFor.
        RecordingWebView.scripts.clear()
        AppletRun.startAppletProcess()
    }

    @After
    fun end() = AppletRun.endAppletProcess()

    /** The page's `<web-view>` inserted with the applet's H5 page at [url]. */
    private fun insert(screen: FinAppHomeActivity, url: String): FinAppletWebView {
        val page = screen.currentPage!!.getPageCore()
        // The insert call goes through the page's own web view with callback id "1". The component
        // appears later, so the helper polls until getAppletWebView returns it; the `!!` below
        // cannot fail once the wait has passed.
        AppletRun.bridge(AppletRun.systemWebView(page.pageWebView))
            .invokeHandler("insertHTMLWebView", """{"src":"$url"}""", "1")
        PluginCalls.waitFor { page.htmlWebLayout.getAppletWebView() != null }
        return page.htmlWebLayout.getAppletWebView()!!
    }

    @Test
    fun aWebViewComponentShowsTheH5PageWhoseCallsReachTheRegistry() {
        val screen = AppletRun.startReady(APP_ID)
        val page = screen.currentPage!!.getPageCore()
        val h5 = File(screen.mAppConfig.getMiniAppSourcePath(screen), "h5/index.html")
        val url = "file://${h5.absolutePath}"
        val appletWebView = insert(screen, url)
        val h5View = AppletRun.systemWebView(appletWebView)
        assertEquals(url, shadowOf(h5View).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.htmlWebLayout.visibility)
        assertNotNull(appletWebView.findViewById<ProgressBar>(R.id.progressBar))

        // The H5 page's call (FinJSCore.webInvokeHandler) runs the screen's storage API.
        AppletRun.bridge(h5View).webInvokeHandler("setStorage", """{"key":"from_h5","data":"hello"}""", "2")
        // setStorage answers asynchronously, so the test keeps reading with getStorageSync until
        // the answer contains the stored value.
        PluginCalls.waitFor { AppletRun.answerSync(screen, "getStorageSync", """{"key":"from_h5"}""")!!.contains("hello") }
        // initPage answers the page with its web view's id.
        AppletRun.bridge(h5View).webInvokeHandler("initPage", "{}", "3")
        // The expected script is the callback for id 3 with the view's id as its argument; for
        // example, a view id of 5 gives "FinChatJSBridge.webInvokeCallbackHandler(3,5)".
        PluginCalls.waitFor { RecordingWebView.scripts.any { it == "FinChatJSBridge.webInvokeCallbackHandler(3,${appletWebView.getWebViewId()})" } }

        AppletRun.bridge(AppletRun.systemWebView(page.pageWebView)).invokeHandler("removeHTMLWebView", "{}", "4")
        PluginCalls.waitFor { page.htmlWebLayout.getAppletWebView() == null }
        assertEquals(View.GONE, page.htmlWebLayout.visibility)
    }

    /** A device resource request of the H5 page. */
    private class Request(private vararg val asked: String) : PermissionRequest() {
        /**
         * Stays null until grant runs, so null means nothing was granted.
         */
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://h5.example.invalid")
        override fun getResources(): Array<String> = arrayOf(*asked)
        override fun grant(resources: Array<String>) {
            granted = resources.toList()
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun theH5PagesCameraIsTheAppletsCameraScopeAndOtherResourcesAreDenied() {
        val screen = AppletRun.startReady(APP_ID)
        val client = shadowOf(AppletRun.systemWebView(insert(screen, "https://h5.example.invalid/"))).webChromeClient!!

        val camera = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // The dialog that was showing before the request is handed to pressScopeButton together
        // with the allow button's id.
        val before = ShadowDialog.getLatestDialog()
        client.onPermissionRequest(camera)
        PluginCalls.pressScopeButton(before, R.id.finBtnAllow)
        // The grant arrives only after the button press is handled, so the test polls before
        // checking which resources were granted.
        PluginCalls.waitFor { camera.granted != null }
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted)

        val midi = Request(PermissionRequest.RESOURCE_MIDI_SYSEX)
        client.onPermissionRequest(midi)
        // Checked right after the call with no wait and no button press, so the denial happens
        // without any scope dialog being answered.
        assertTrue(midi.denied)
        assertNull(midi.granted)
    }

    companion object {
        const val APP_ID = "plugin_webview_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Runs once for the class: the one-page applet plus an extra H5 file that the first
            // test loads.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE + ("h5/index.html" to "<html><body>h5</body></html>"))
        }
    }
}
