package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.modules.log.FLog

/**
 * Tells the applet's update manager (the JS "onUpdateStatusChange" event) whether a newer
 * version was found and whether it is ready; results that arrive before the applet has called
 * launch are held until [onLaunchCalled].
 */
class AppletUpdateManager(private val activity: FinAppHomeActivity) {

    private var launchCalled = false

    private val pending = ArrayList<String>()

    fun onLaunchCalled() {
        launchCalled = true
        pending.forEach { send(it) }
        pending.clear()
    }

    /**
     * [hasDownloadedApplet] says whether a cached copy was already there; only a found update is
     * told as such.
     */
    fun onAppletInfoLoaded(hasDownloadedApplet: Boolean, hasUpdate: Boolean) {
        FLog.d(TAG, "onAppletInfoLoaded hasDownloadedApplet=$hasDownloadedApplet hasUpdate=$hasUpdate")
        post("{\"hasUpdate\":$hasUpdate}")
    }

    /**
     * [downloaded] says whether the applet already ran, so the download was an update: it is then
     * ready when [success], else failed. A plain launch's download tells nothing.
     */
    fun onAppletDownloaded(downloaded: Boolean, success: Boolean) {
        FLog.d(TAG, "onAppletDownloaded downloaded=$downloaded success=$success")
        if (downloaded) post(if (success) "{\"updateReady\":true}" else "{\"updateFailed\":true}")
    }

    private fun post(params: String) {
        if (launchCalled) send(params) else pending.add(params)
    }

    private fun send(params: String) {
        activity.finAppletContainer.loadHost().notifyServiceSubscribeHandler("onUpdateStatusChange", params, 0)
    }

    companion object {
        private const val TAG = "AppletUpdateManager"
    }
}
