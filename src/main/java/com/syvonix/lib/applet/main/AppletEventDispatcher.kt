package com.syvonix.lib.applet.main

import android.content.Intent
import com.syvonix.lib.applet.page.PageView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sends service events to the applet's pages and tells listeners of pages made, changed and
 * gone. Pages come with issue 6; until then there is none to send to.
 */
class AppletEventDispatcher {

    /** Told when a page is made, when the top page changes and when a page goes. */
    interface PageListener {

        fun onPageCreated(page: PageView)

        fun onPageChanged(page: PageView, topPage: PageView)

        fun onPageDestroyed(page: PageView)
    }

    /** Pauses and resumes the pages' audio and video players with the screen. */
    interface MediaManager {

        fun onResume()
    }

    private val pages = linkedMapOf<Int, PageView>()
    private val pageListeners = CopyOnWriteArrayList<PageListener>()

    /** The top page's view id, null when no page is open. */
    val webViewId: Int?
        get() = pages.keys.lastOrNull()

    fun addPageListener(listener: PageListener) {
        pageListeners.addIfAbsent(listener)
    }

    fun getPageView(viewId: Int?): PageView? = pages[viewId]

    /** The pages' players; pages come with issue 6, so there is none to resume yet. */
    fun getMediaManager(): MediaManager? = null

    fun getPageView2(viewId: Int?) = getPageView(viewId)?.pageCore

    fun subscribePageHandler(event: String?, params: String?, viewIds: IntArray?) {}

    fun subscribeWebHandler(event: String?, params: String?, viewIds: IntArray?) {}

    fun onServiceReady() {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onDestroy() {
        pages.values.forEach { page -> pageListeners.forEach { it.onPageDestroyed(page) } }
        pages.clear()
        pageListeners.clear()
    }
}
