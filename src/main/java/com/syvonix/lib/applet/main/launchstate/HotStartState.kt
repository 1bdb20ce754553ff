/*
 * Resumes an applet that is already running: records the start and launch events, moves the
 * lifecycle to the foreground and reactivates the current web view and page visibility.
 */
package com.syvonix.lib.applet.main.launchstate

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 热启动小程序
 */
internal class HotStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    private fun onHotStart() {
        trackLaunch()

        lifecycleManager.onForeground()

        // Offline web applets only get a "hot_start" event, and only when the page manager is
        // ready.
        if (finAppInfo.isOfflineWeb) {
            if (pageManager.isReady()) {
                pageManager.publishEvent("hot_start", "")
            }
            return
        }

        val finAppletWebView = currentWebView
        finAppletWebView?.setActive(true)
        pageManager.setVisible(true)
    }

    override fun onStateEnter() {
        super.onStateEnter()
        onHotStart()
    }
}
