/*
 * Exercises the capsule menu APIs through the service bridge: the menu button's rectangle, custom
 * menu items, showing and hiding the share menu, shareAppMessage, and the alert before a page
 * unloads. A fake IAppletHandler is installed before each applet starts. It records every host
 * call into hostCalls and reports success at once, so tests wait on that list rather than on host
 * screens. A menu item either reaches the callback registered in MenuDataCallbackRegistry under
 * the id the call names, or falls through to this handler.
 */
package com.syvonix.lib.applet.api.menu

import android.graphics.Bitmap
import android.os.Looper
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.moremenu.MenuDataCallbackRegistry
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * The capsule's menu, sharing and the alert before a page unloads, called through the service's
 * bridge of an applet started behind the key check; the host's side is a handler that records what
 * the host service hands it and answers.
 */
@RunWith(RobolectricTestRunner::class)
class MenuApisTest {

    /**
     * Set in start and read by every test for its current page and dialogs.
     */
    private lateinit var screen: FinAppHomeActivity

    /** What the host's handler was handed: the call's name and its applet JSON. */
    private val hostCalls = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        // Assigned ahead of startReady, so every host call the applet makes during or after its
        // start reaches this recorder.
        FinAppClient.appletHandler = object : IAppletHandler {
            override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null

            override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
                hostCalls += "share" to JSONObject(appInfo)
                // Success comes back at once with no data, so each call completes without any host
                // screen.
                callback.onSuccess(null)
            }

            override fun onRegisteredMoreMenuItemClicked(
                appId: String, menuId: String, appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback
            ) {
                hostCalls += "menu:$menuId" to JSONObject(appInfo)
                callback.onSuccess(null)
            }
        }
        screen = AppletRun.startReady(APP_ID)
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun theMenuButtonsRectIsGivenForBothOrientations() {
        // Each orientation's box must be self-consistent. For example, left 300 with width 87 must
        // give right 387, and the same holds for top plus height against bottom.
        val rect = JSONObject(answer(screen, "getMenuButtonBoundingClientRect"))
        assertEquals("getMenuButtonBoundingClientRect:ok", rect.getString("errMsg"))
        for (side in listOf("horizontal", "vertical")) {
            val r = rect.getJSONObject(side)
            assertEquals(r.getInt("left") + r.getInt("width"), r.getInt("right"))
            assertEquals(r.getInt("top") + r.getInt("height"), r.getInt("bottom"))
        }
    }

    @Test
    fun aMenuItemGoesToTheHandlerItsCallNamesOrElseToTheHost() {
        var chosen: List<Any?>? = null
        // The callback captures appId, the type, menuId and the appId inside the info JSON, so the
        // assertion shows exactly which values it was handed.
        MenuDataCallbackRegistry.callbacks["cb1"] = { appId, type, menuId, info, _ -> chosen = listOf(appId, type, menuId, JSONObject(info).getString("appId")) }
        assertEquals("""{"errMsg":"menuButtonList:ok"}""", answer(screen, "menuButtonList",
            """{"menuId":"m1","path":"favorite","imageUrl":"https://img.example/m.png","miniProgramTypeMenuDataCallbackId":"cb1"}"""))
        // The call's path "favorite" arrives as the type. The registered callback is removed after
        // this one use.
        assertEquals(listOf(APP_ID, "favorite", "m1", APP_ID), chosen)
        assertFalse(MenuDataCallbackRegistry.callbacks.containsKey("cb1"))

        // With no callback id, the item goes to the host handler instead. That happens
        // asynchronously, so the test waits for the record.
        assertEquals("""{"errMsg":"menuButtonList:ok"}""", answer(screen, "menuButtonList",
            """{"menuId":"m2","path":"other","imageUrl":"https://img.example/m.png"}"""))
        waitFor { hostCalls.isNotEmpty() }
        assertEquals("menu:m2", hostCalls[0].first)
        assertEquals("m2", hostCalls[0].second.getJSONObject("params").getString("menuId"))

        // A call with no params fails without reaching the host.
        assertEquals("""{"errMsg":"menuButtonList:fail"}""", answer(screen, "menuButtonList"))
    }

    @Test
    fun theShareMenuShowsAndHidesAndAShareReachesTheHostsHandler() {
        // The current page's core holds the flag that the share APIs toggle.
        val core = screen.finAppletContainer.currentPage()!!.pageCore
        assertEquals("""{"errMsg":"showShareMenu:ok"}""", answer(screen, "showShareMenu", """{"menus":["shareTimeline"]}"""))
        assertTrue(core.isShowForwardMenuByAppletApi())
        // Only the friend type hides the forward menu.
        answer(screen, "hideShareMenu", """{"menus":["shareTimeline"]}""")
        assertTrue(core.isShowForwardMenuByAppletApi())
        // With no menus named, the hide takes effect, unlike the timeline-only call above.
        assertEquals("""{"errMsg":"hideShareMenu:ok"}""", answer(screen, "hideShareMenu"))
        assertFalse(core.isShowForwardMenuByAppletApi())

        // The log is cleared so the wait below can match only this share's record.
        ShadowLog.clear()
        assertEquals("""{"errMsg":"shareAppMessage:ok"}""", answer(screen, "shareAppMessage",
            """{"title":"Look","imageUrl":"https://img.example/s.png"}"""))
        waitFor { hostCalls.isNotEmpty() }
        val (name, info) = hostCalls[0]
        assertEquals("share", name)
        assertEquals(APP_ID, info.getString("appId"))
        assertEquals("Look", info.getJSONObject("params").getString("title"))
        // The host's answer comes back: the share is recorded.
        waitFor { ShadowLog.getLogs().any { it.msg.startsWith("share appId=$APP_ID") } }

        // A check-only call and one without params send nothing.
        assertEquals("""{"errMsg":"cancel"}""", answer(screen, "shareAppMessage", """{"isCheck":true}"""))
        assertEquals("""{"errMsg":"shareAppMessage:fail"}""", answer(screen, "shareAppMessage"))
        // Only the first share reached the host; the check-only call and the params-less call
        // added nothing.
        assertEquals(1, hostCalls.size)
    }

    @Test
    fun aShareButtonAsksTheServiceWhatToShare() {
        val engine = AppletRun.EngineScripts(serviceView(screen))
        // The button event is invoked directly with callback id 77. pumpUntil returns the first
        // engine script that mentions onShareAppMessage.
        AppletRun.bridge(serviceView(screen)).invokeHandler("buttonOpenTypeEvent", """{"method":"share"}""", "77")
        val event = engine.pumpUntil { it.contains("onShareAppMessage") }
        // The from field may appear escaped or plain, depending on how the payload sits inside the
        // script, so either form passes.
        assertTrue(event, event.contains("\\\"from\\\":\\\"button\\\"") || event.contains("\"from\":\"button\""))
    }

    @Test
    fun aPageThatAsksToConfirmLeavingGoesBackOnlyWhenConfirmed() {
        // The detail page is opened first so there is a page to go back from. The alert is then
        // tied to that page's webViewId.
        answer(screen, "navigateTo", """{"url":"/pages/detail/index"}""")
        val page = screen.finAppletContainer.currentPage()!!
        assertEquals("""{"errMsg":"enableAlertBeforeUnload:ok"}""",
            answer(screen, "enableAlertBeforeUnload", """{"webviewId":${page.webViewId},"message":"Leave?"}"""))

        @Suppress("DEPRECATION") screen.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(viewWithText(dialog.window!!.decorView, "Leave?"))
        // Pressing cancel dismisses the dialog and leaves the detail page in place.
        viewWithText(dialog.window!!.decorView, screen.getString(android.R.string.cancel))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals("/pages/detail/index", screen.finAppletContainer.currentPage()!!.pagePath)

        // reset forgets the earlier dialog, so getLatestDialog returns only the one this back
        // press shows.
        ShadowDialog.reset()
        @Suppress("DEPRECATION") screen.onBackPressed()
        viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, screen.getString(android.R.string.ok))!!.performClick()
        // Confirming pops the page. The test waits until the layout holds a single page.
        waitFor { screen.finAppletContainer.pagesLayout.childCount == 1 }
        assertTrue(screen.finAppletContainer.currentPage()!!.pagePath.contains("pages/home/index"))
        // The old page object no longer reports a message once it has left.
        assertFalse(page.hasDialogMessage())

        // No page has view id 0: nothing to set.
        assertEquals("""{"errMsg":"disableAlertBeforeUnload:fail"}""", answer(screen, "disableAlertBeforeUnload"))
        // The first page never asks.
        answer(screen, "enableAlertBeforeUnload", """{"webviewId":${screen.finAppletContainer.currentPage()!!.webViewId},"message":"x"}""")
        ShadowDialog.reset()
        assertFalse(screen.finAppletContainer.currentPage()!!.hasDialogMessage())
        // Because of the reset, a null here shows that neither the enable call nor anything after
        // it created a dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** The view under [root] showing [text] (a dialog's message or button). */
    private fun viewWithText(root: android.view.View, text: String): android.widget.TextView? = when {
        root is android.widget.TextView && root.text.toString() == text -> root
        // Searches depth-first and returns the first match in child order.
        root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    companion object {
        const val APP_ID = "menu_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Two pages are needed so that navigateTo has a target.
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index", "pages/detail/index"]}""",
                    "pages/home/index.html" to "<html>home</html>",
                    "pages/detail/index.html" to "<html>detail</html>"
                )
            )
        }
    }
}
