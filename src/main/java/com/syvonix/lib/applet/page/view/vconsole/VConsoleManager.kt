/*
 * Manages a VConsoleView for an applet home activity; it starts gone, showing a floating button.
 * The first tap, while there is no console webview yet, sets the bridge on the view's host and
 * calls loadConsoleJs. The show notification then comes from the first custom_event_initLogs
 * event, and later taps show the webview directly. Events addressed to the console webview's id
 * are forwarded into it as FinChatJSBridge.subscribeHandler calls. The bridge's publish sends the
 * console's events back through the activity, and a hideVConsole invoke hides it. Margins are
 * recomputed from fullscreen state, the current page's top tab bar, navigation style and
 * orientation.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.res.Configuration
import android.view.View
import com.syvonix.lib.applet.debug.vconsole.VConsoleChecker
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.isFullScreenOn
import com.syvonix.lib.applet.modules.ext.parseToIntArray
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.AppFileUtils2
import org.json.JSONObject
import java.io.File

/**
 * VConsole 管理器
 */
internal class VConsoleManager(private val activity: FinAppHomeActivity) {
    /**
     * Set only by showView and never cleared; restoreVisibility and setNavigationStyle read it.
     */
    private var isShown = false
    private val vConsoleView: VConsoleView
    /**
     * Makes the initLogs event trigger notifyConsoleShow only once.
     */
    private var initLogsPublished = false
    /**
     * "default" and "custom" have their own branches in updateLayout; any other value takes the
     * last branch.
     */
    private var navigationStyle = "default"
    val view: View
        get() = vConsoleView

    /**
     * Read from the container on first use and cached after that.
     */
    private val navigationBarHeight by lazy {
        activity.finAppletContainer.getNavigationBarHeight()
    }

    /**
     * Only the three-argument invoke (for hideVConsole) and publish act; every other callback
     * ignores its input.
     */
    private val bridge = object : IBridge {
        override fun callback(appId: String?, msg: String?) {
            //do nothing
        }

        override fun invoke(event: String?, params: String?, callbackId: String?) {
            if (event == "hideVConsole") {
                hideConsole()
            }
        }

        override fun invoke(appId: String?, event: String?): String? {
            //do nothing
            return null
        }

        override fun webCallback(appId: String?, msg: String?) {
            //do nothing
        }

        override fun webInvoke(appId: String?, webViewId: String?, event: String?) {
            //do nothing
        }

        override fun webPublish(appId: String?, webViewId: String?, event: String?) {
            //do nothing
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            vConsoleView.vConsoleWebView?.let { webView ->
                activity.subscribeHandler(event, if (params == null || params == "undefined") "{}" else params, webView.viewId, null)
            }
        }
    }

    init {
        vConsoleView = VConsoleView(activity).apply {
            visibility = View.GONE
        }
        vConsoleView.vConsoleBtn.setOnClickListener {
            showConsole()
        }
    }

    private fun loadConsoleJs() {
        FLog.d(TAG, "loadConsoleJs")
        // The page's script src is the relative "console.js", so this base URL makes it resolve
        // inside the framework directory that hasConsoleJs checks.
        val path = "file://${getFrameworkPath(activity)}"
        vConsoleView.vConsoleWebView?.let { webView ->
            val html = "<!DOCTYPE html><html><head><meta name=\"content-type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover\"><script charset=\"utf-8\" src=\"console.js\" type=\"text/javascript\"></script></head><body></body></html>"
            webView.loadDataWithBaseURL(path, html, "text/html", "utf-8", null)
        }
    }

    private fun showConsole() {
        FLog.i(TAG, "show")
        vConsoleView.vConsoleBtn.visibility = View.GONE

        // No webview yet: the console is not shown here; the show notification comes later from
        // subscribeHandler on initLogs.
        if (vConsoleView.vConsoleWebView == null) {
            vConsoleView.host.setJsHandler(bridge)
            loadConsoleJs()
            return
        }

        notifyConsoleShow()
    }

    private fun notifyConsoleShow() {
        vConsoleView.vConsoleWebView?.visibility = View.VISIBLE

        val params = JSONObject().apply {
            put("method", "show")
        }
        evaluateSubscribe("onVConsoleEvent", params.toString())
    }

    private fun updateLayout(orientation: Int, forceUpdate: Boolean) {
        // In fullscreen the console gets zero margins and a forced layout, and the page is not
        // consulted.
        if (activity.isFullScreenOn()) {
            vConsoleView.layoutConsole(0, 0, true)
            return
        }

        // With no current page, the layout is left as it is.
        val pageView: PageView = activity.finAppletContainer.getCurrentPage() ?: return

        // The tab bar values are read when the posted block runs, not when updateLayout is called.
        pageView.post {
            val tabBarVisible = pageView.isTopTabBarVisible()
            // This local shadows the lazy property, which is reached through this@VConsoleManager
            // below.
            val navigationBarHeight = pageView.realTabBarHeight

            // With a tab bar height of 120, a visible top tab bar gives left 0, and a hidden one
            // gives left 120.
            val leftMargin = if (tabBarVisible) {
                0
            } else {
                navigationBarHeight
            }

            // In "default" style, a visible tab bar of 120 gives top 120, and a hidden one gives
            // top 0.
            val topMargin = when (navigationStyle) {
                "default" -> {
                    if (tabBarVisible) {
                        navigationBarHeight
                    } else {
                        0
                    }
                }
                "custom" -> {
                    val baseHeight = if (tabBarVisible) {
                        navigationBarHeight
                    } else {
                        this@VConsoleManager.navigationBarHeight
                    }
                    // Example: no tab bar, container height 150, status bar 60: portrait gives
                    // 210, landscape gives 150.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT && !tabBarVisible) {
                        baseHeight + activity.getStatusBarHeightInPixel()
                    } else {
                        baseHeight
                    }
                }
                else -> {
                    val statusBarHeight = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.getStatusBarHeightInPixel()
                    } else {
                        0
                    }
                    val topMargin = if (tabBarVisible) {
                        navigationBarHeight
                    } else {
                        statusBarHeight
                    }
                    // Example: visible tab bar of 40 and status bar 60: portrait gives max(40, 60)
                    // = 60, landscape gives 40.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        topMargin.coerceAtLeast(statusBarHeight)
                    } else {
                        topMargin
                    }
                }
            }

            vConsoleView.layoutConsole(topMargin, leftMargin, forceUpdate)
        }
    }

    /**
     * The webview is only hidden, so the next tap goes straight to notifyConsoleShow.
     */
    private fun hideConsole() {
        FLog.i(TAG, "hide")
        vConsoleView.vConsoleBtn.visibility = View.VISIBLE
        vConsoleView.vConsoleWebView?.visibility = View.GONE
    }

    fun hideView() {
        // INVISIBLE keeps the view's space, and isShown stays true so restoreVisibility can bring
        // it back.
        vConsoleView.visibility = View.INVISIBLE
    }

    fun showView() {
        isShown = true
        vConsoleView.visibility = View.VISIBLE
        updateLayout(activity.screenOrientation(), true)
    }

    fun setNavigationStyle(style: String) {
        navigationStyle = style
        // Forces a relayout only if showView has already run.
        updateLayout(activity.screenOrientation(), isShown)
    }

    fun onOrientationChanged(orientation: Int) {
        updateLayout(orientation, false)
        // The margins from updateLayout are applied later inside a posted block, unless fullscreen
        // applies them at once.
        vConsoleView.invalidateLayout()
    }

    fun subscribeHandler(event: String?, params: String?, viewIds: String?): Boolean {
        vConsoleView.vConsoleWebView?.let { vConsoleWebView ->
            val consoleWebViewId = vConsoleWebView.viewId
            val viewIdsArray = viewIds.parseToIntArray()
            // Returns false without forwarding when the console is not a target; otherwise it
            // forwards and returns true only if the console is the sole target.
            if (!viewIdsArray.contains(consoleWebViewId)) {
                return false
            }
            FLog.d(TAG, "subscribeHandler, event=$event, params=$params, viewIds=${viewIds}")
            evaluateSubscribe(event, params)
            if (event == "custom_event_initLogs" && !initLogsPublished) {
                initLogsPublished = true
                notifyConsoleShow()
            }
            return viewIdsArray.size == 1
        }
        return false
    }

    private fun evaluateSubscribe(event: String?, params: String?) {
        vConsoleView.vConsoleWebView?.let { webView ->
            val js = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params)
            webView.loadJavaScript(js)
        }
    }

    fun restoreVisibility() {
        if (isShown) {
            vConsoleView.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "VConsoleManager"

        fun isAvailable(activity: FinAppHomeActivity): Boolean {
            // hasConsoleJs is checked only when the checker allows the console.
            return activity.finAppletContainer.run {
                val apiTestConfig = finAppConfig
                VConsoleChecker.isEnabled(activity, apiTestConfig, activity.mFinAppInfo)
            } && hasConsoleJs(activity)
        }

        private fun getFrameworkPath(activity: FinAppHomeActivity): String {
            val appInfo = activity.finAppletContainer.getAppInfo()
            // A null framework version is passed as an empty string.
            var path = AppFileUtils.getFrameworkVersionDir(activity, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion.orEmpty())
            // A trailing separator lets callers append file names directly.
            return path.absolutePath + File.separator
        }

        private fun hasConsoleJs(activity: FinAppHomeActivity): Boolean {
            val frameworkPath = getFrameworkPath(activity)
            val consoleJsFile = File(frameworkPath + "console.js")
            return consoleJsFile.exists()
                    || AppFileUtils2.hasFile(activity.finAppletContainer.getAppInfo(), activity, "/script/console.js")
        }
    }
}
