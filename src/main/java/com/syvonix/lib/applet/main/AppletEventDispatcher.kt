package com.syvonix.lib.applet.main

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The applet's page stack: it opens pages ([navigate]: the launch's first page, then the applet's
 * navigations), sends the service's events to the pages they name by view id, and tells listeners
 * of pages made, changed and gone.
 */
class AppletEventDispatcher(private val activity: FinAppHomeActivity) {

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

    private val container get() = activity.finAppletContainer

    /** The pages, bottom first, by their web view's id. */
    private val pages = linkedMapOf<Int, PageView>()
    private val pageListeners = CopyOnWriteArrayList<PageListener>()

    /** The listeners the pages were made with (the loader): a tab page takes it off once its tab switched. */
    private val eventListeners = CopyOnWriteArrayList<OnEventListener>()

    /** The top page's view id, null when no page is open. */
    val webViewId: Int?
        get() = pages.keys.lastOrNull()

    /** The top page, null when no page is open. */
    val pageView: PageView?
        get() = pages.values.lastOrNull()

    fun addPageListener(listener: PageListener) {
        pageListeners.addIfAbsent(listener)
    }

    fun removeEventListener(listener: OnEventListener?) {
        eventListeners.remove(listener)
    }

    fun getPageView(viewId: Int?): PageView? = pages[viewId]

    /**
     * The pages' video players with the screen: those that play when the screen pauses are paused
     * and, when it resumes (the loader's call or the screen's own), played again.
     */
    private val mediaManager = object : MediaManager, ActivityLifecycleCallback {
        private val pausedPlayers = ArrayList<VideoPlayer>()

        override fun onPause() {
            pages.values.forEach { page ->
                page.pageCore.playingVideoPlayers().forEach {
                    it.pause()
                    pausedPlayers.add(it)
                }
            }
        }

        override fun onResume() {
            val players = pausedPlayers.toList()
            pausedPlayers.clear()
            players.filter { !it.isReleased }.forEach { it.play() }
        }
    }
    private var mediaObserved = false

    /** The pages' players, paused and resumed with the screen. */
    fun getMediaManager(): MediaManager? = mediaManager

    fun getPageView2(viewId: Int?) = getPageView(viewId)?.pageCore

    fun isFirstPage(page: PageView): Boolean = pages.values.firstOrNull() === page

    fun isTopPage(page: PageView): Boolean = pages.values.lastOrNull() === page

    /** The open page of [path] (with or without ".html" or a query), the topmost when several. */
    fun findPage(path: String?): PageView? {
        val target = container.appConfig.getPath(path, true)
        return pages.values.lastOrNull { container.appConfig.getPath(it.pagePath, true) == target }
    }

    /**
     * Opens page [path] as [openType] says: "appLaunch" and "reLaunch" close every page and open
     * it; "navigateTo" opens it over the top page; "redirectTo" shows it in the top page;
     * "switchTab" closes the pages that are not tab pages and shows its tab page (opened if
     * needed); "navigateBack" closes the top page. [listener] (the loader) gets the page's events.
     */
    fun navigate(path: String, listener: OnEventListener, openType: String) {
        FLog.d(TAG, "navigate $openType $path")
        when (openType) {
            "appLaunch", "reLaunch" -> {
                pages.values.toList().forEach { closePage(it) }
                openPage(path, listener, openType)
            }
            "redirectTo" -> pageView?.onRedirectTo(path) ?: openPage(path, listener, openType)
            "switchTab" -> {
                pages.values.filter { !container.appConfig.isTabBarPage(it.pagePath) }.forEach { closePage(it) }
                val tabPage = findPage(path)
                if (tabPage == null) {
                    openPage(path, listener, openType)
                } else {
                    pages.remove(tabPage.webViewId)
                    pages[tabPage.webViewId] = tabPage
                    tabPage.bringToFront()
                    tabPage.launchPage(path, openType)
                    onTopPageChanged()
                }
            }
            "navigateBack" -> {
                pageView?.takeIf { pages.size > 1 }?.let { closePage(it) }
                pageView?.onNavigateBack()
                onTopPageChanged()
            }
            else -> openPage(path, listener, openType)
        }
    }

    private fun openPage(path: String, listener: OnEventListener, openType: String) {
        if (!mediaObserved) {
            activity.lifecycleRegistry.addObserver(mediaManager)
            mediaObserved = true
        }
        eventListeners.addIfAbsent(listener)
        val page = PageView(
            activity, path, container.finAppConfig, container.appConfig, this,
            container.apiHandler, container.appService, listener, openType
        )
        pages[page.webViewId] = page
        container.pagesLayout.addView(page, FrameLayout.LayoutParams(-1, -1))
        page.launchPage(path, openType)
        pageListeners.forEach { it.onPageCreated(page) }
        onTopPageChanged()
    }

    private fun closePage(page: PageView) {
        pages.remove(page.webViewId)
        page.onPageHide()
        container.pagesLayout.removeView(page)
        pageListeners.forEach { it.onPageDestroyed(page) }
    }

    /** The top page is shown and the ones under it hidden; the container's top page follows. */
    private fun onTopPageChanged() {
        val top = pageView
        container.pageView = top
        pages.values.forEach { it.visibility = if (it === top) View.VISIBLE else View.GONE }
        top ?: return
        top.onPageResume()
        pages.values.forEach { page -> pageListeners.forEach { it.onPageChanged(page, top) } }
    }

    /** The service's event [event] for the pages [viewIds] names. */
    fun subscribePageHandler(event: String?, params: String?, viewIds: IntArray?) {
        pages.values.toList().forEach { it.subscribeHandler2(event, params, viewIds) }
    }

    /** An event for the HTML web pages of the pages [viewIds] names. */
    fun subscribeWebHandler(event: String?, params: String?, viewIds: IntArray?) {
        pages.values.toList().forEach { it.handleWebSubscribe(event, params, viewIds) }
    }

    /** The service is ready: the pages' events that waited for it go on. */
    fun onServiceReady() {
        pages.values.forEach { it.onPageStopped() }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pageView?.handleActivityResult(requestCode, resultCode, data)
    }

    fun onDestroy() {
        pages.values.forEach { page -> pageListeners.forEach { it.onPageDestroyed(page) } }
        pages.clear()
        pageListeners.clear()
        eventListeners.clear()
    }

    private companion object {
        const val TAG = "AppletEventDispatcher"
    }
}
