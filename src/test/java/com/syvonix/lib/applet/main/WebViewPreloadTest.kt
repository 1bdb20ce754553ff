/*
 * Checks web view preloading. The home page's window config asks for static preloading, so when
 * that page reports its DOM ready, one spare web view goes into the service manager's pool. The
 * next navigation takes that spare out of the pool instead of making a new view. The order
 * matters: the pool is checked empty, filled by the DOM-ready event, probed with a second preload
 * request, and only then drained by navigateTo.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.bridge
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
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * A page whose app.json window asks for a static web view preload: once its DOM is ready a web view
 * is made ahead, and the next page opened takes it.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewPreloadTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun aStaticPreloadMakesAWebViewThatTheNextPageTakes() {
        val screen = AppletRun.startReady(APP_ID)
        val container = screen.finAppletContainer
        // The pool of web views made ahead; its size is the count of spare views waiting.
        val pool = container.getServiceManager().getWebViewPool()
        assertEquals(0, pool.size())

        val home = container.currentPage()!!.pageCore.pageWebView
        // Sends the page event that signals DOM ready, from the home page's web view; the third
        // argument names that view by its id.
        bridge(AppletRun.systemWebView(home)).publishHandler("custom_event_PAGE_EVENT", """{"data":{"eventName":"__DOMReady"}}""", "[${home.viewId}]")
        // The spare view is not there when publishHandler returns, so the test polls until the
        // pool holds one.
        waitFor { pool.size() == 1 }
        // Asked again while one waits, no second one is made.
        container.appletRuntime.getPreloadManager().preload("manual")
        assertEquals(1, pool.size())
        // Web views are numbered as they are made: one made now comes after the one waiting.
        val madeNow = FinWebView(screen).viewId

        assertEquals("""{"errMsg":"navigateTo:ok"}""", answer(screen, "navigateTo", """{"url":"/pages/about/index"}"""))
        // Opening the page emptied the pool, since its only spare was taken.
        assertEquals(0, pool.size())
        // The new page took the web view made ahead (made before [madeNow]) and loaded its file in it.
        val about = container.currentPage()!!.pageCore.pageWebView
        // A smaller id than madeNow means this view was made before that line, so it is the
        // preloaded one and not a fresh view.
        assertTrue(about.viewId < madeNow)
        assertTrue(shadowOf(AppletRun.systemWebView(about)).lastLoadedUrl.endsWith("pages/about/index.html"))
    }

    companion object {
        const val APP_ID = "preload_app"

        @BeforeClass
        @JvmStatic
        fun store() {
            // ONE_PAGE gives the base package. With map plus, the right side wins on a shared key,
            // so this app-config.json replaces the base one and an about page is added to navigate
            // to.
            AppletRun.store(
                APP_ID, AppletRun.ONE_PAGE + mapOf(
                    "app-config.json" to """{"pages": ["pages/home/index", "pages/about/index"],
                        "page": {"pages/home/index.html": {"window": {"handleWebviewPreload": "static"}}}}""",
                    "pages/about/index.html" to "<html>about</html>"
                )
            )
        }
    }
}
