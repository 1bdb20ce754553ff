/*
 * Checks how the applet's page stack changes under each navigation call, and what answer the
 * calling script gets back. Each test starts a fresh applet process, which is torn down
 * afterwards. It opens the applet stored once for the class, waits until it is ready, then drives
 * calls through the answer helper. It reads the stack back with pages(), which turns every web
 * view in the pages layout into the path of the file it loaded. The stored config lists four pages
 * and makes home and mine tabs, so the stack contents depend on which pages are tabs.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.systemWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The service's page navigations (navigateTo, redirectTo, navigateBack, reLaunch, switchTab),
 * called through its bridge of an applet started behind the SDK-key check: the screen's pages
 * after each, and the answer the service's callback gets.
 */
@RunWith(RobolectricTestRunner::class)
class PageNavigationTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    /** The screen's open pages, bottom first, each as the file its web view loaded. */
    private fun FinAppHomeActivity.pages(): List<String> {
        val source = File(finAppletContainer.appConfig.getMiniAppSourcePath(this)).absolutePath
        val layout = finAppletContainer.pagesLayout
        // Child order in the pages layout is taken as stack order, with index 0 as the bottom
        // page.
        return (0 until layout.childCount).map {
            shadowOf(systemWebView(layout.getChildAt(it))).lastLoadedUrl.removePrefix("file://$source/")
        }
    }

    @Test
    fun navigateToOpensAPageOverTheTopOneAndNavigateBackClosesIt() {
        val screen = AppletRun.startReady(APP_ID)
        assertEquals(listOf("pages/home/index.html"), screen.pages())

        // The leading slash is dropped and .html goes before the query string:
        // /pages/about/index?x=1 loads pages/about/index.html?x=1, while the page keeps the path
        // exactly as given.
        assertEquals("""{"errMsg":"navigateTo:ok"}""", answer(screen, "navigateTo", """{"url":"/pages/about/index?x=1"}"""))
        assertEquals(listOf("pages/home/index.html", "pages/about/index.html?x=1"), screen.pages())
        assertEquals("/pages/about/index?x=1", screen.finAppletContainer.currentPage()!!.pagePath)

        // redirectTo replaces the top page instead of pushing one, and a url without a leading
        // slash is accepted too.
        assertEquals("""{"errMsg":"redirectTo:ok"}""", answer(screen, "redirectTo", """{"url":"pages/detail/index"}"""))
        assertEquals(listOf("pages/home/index.html", "pages/detail/index.html"), screen.pages())

        // A delta of 1 pops one page, which leaves only home.
        assertEquals("""{"errMsg":"navigateBack:ok"}""", answer(screen, "navigateBack", """{"delta":1}"""))
        assertEquals(listOf("pages/home/index.html"), screen.pages())

        // A url that is no page of app-config.json fails, and the pages stay.
        assertEquals("""{"errMsg":"navigateTo:fail"}""", answer(screen, "navigateTo", """{"url":"/pages/nowhere/index"}"""))
        assertEquals(listOf("pages/home/index.html"), screen.pages())

        // Pushes a second page so that reLaunch has more than one page to close.
        answer(screen, "navigateTo", """{"url":"/pages/about/index"}""")
        // reLaunch clears the whole stack, home included, and leaves only the new page, which need
        // not be a tab.
        assertEquals("""{"errMsg":"reLaunch:ok"}""", answer(screen, "reLaunch", """{"url":"/pages/detail/index"}"""))
        assertEquals(listOf("pages/detail/index.html"), screen.pages())
    }

    @Test
    fun switchTabClosesThePagesOverTheTabsAndShowsTheTabPage() {
        val screen = AppletRun.startReady(APP_ID)
        answer(screen, "navigateTo", """{"url":"/pages/detail/index"}""")
        assertEquals(listOf("pages/home/index.html", "pages/detail/index.html"), screen.pages())

        // The non-tab page over the tabs is closed, and the mine tab page is opened above home.
        assertEquals("""{"errMsg":"switchTab:ok"}""", answer(screen, "switchTab", """{"url":"/pages/mine/index"}"""))
        assertEquals(listOf("pages/home/index.html", "pages/mine/index.html"), screen.pages())

        // Back to the first tab: its page, still open, comes on top.
        answer(screen, "switchTab", """{"url":"/pages/home/index"}""")
        // Tab pages stay open across switches, so home is moved above mine instead of being
        // reloaded, and mine is now at the bottom.
        assertEquals(listOf("pages/mine/index.html", "pages/home/index.html"), screen.pages())
        assertEquals("/pages/home/index", screen.finAppletContainer.currentPage()!!.pagePath)
    }

    companion object {
        /**
         * The id the store files the applet under; both tests start it.
         */
        const val APP_ID = "nav_app"

        /** The store: the applet (service page, config with a tab bar of two pages, four pages). */
        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Runs once for the class, before any process starts, so every test opens the same
            // package. The package has a service page that loads service-main.js, a config whose
            // pages list decides which urls navigation accepts, and one html file per page.
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index", "pages/mine/index", "pages/about/index", "pages/detail/index"],
                        "tabBar": {"list": [{"pagePath": "pages/home/index", "text": "Home"}, {"pagePath": "pages/mine/index", "text": "Mine"}]}}""",
                    "pages/home/index.html" to "<html>home</html>",
                    "pages/mine/index.html" to "<html>mine</html>",
                    "pages/about/index.html" to "<html>about</html>",
                    "pages/detail/index.html" to "<html>detail</html>"
                )
            )
        }
    }
}
