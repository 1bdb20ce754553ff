/*
 * Runs once the applet has loaded, triggered from the constructor. It marks the state ready, emits
 * a "success" event, fires the open callback on cold starts and records an open event. It then
 * removes the loading container unless a custom loading callback is showing its own content. The
 * applet-open report is sent when the applet is in the store and loading has finished.
 */
package com.syvonix.lib.applet.main.state.result

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase
import com.syvonix.lib.applet.modules.common.getEventRecorder

internal class SuccessState(
    activity: FinAppHomeActivity,
    private val startType: String,
    private val pagePath: String
) : AppletBase(activity) {

    init {
        syncShow()
    }

    override fun syncShow() {
        super.syncShow()
        stateHelper.markReady()
        loadHost.onFinAppletEvent("success", apiInvoke = false)
        notifyAppletOpen()
        recordOpenEvent()
        val loadingCallback = FinAppProcessClient.appletLoadingCallback
        // If there is no callback or the callback shows no custom content, the loading view goes
        // at once. Otherwise it is removed only if loading was cancelled.
        if (loadingCallback == null || !loadingCallback.shouldShowCustomContent(appInfo)) {
            removeLoadingView()
        } else {
             if (pageHost.isLoadCanceled()) {
                 removeLoadingView()
             }
        }

        loadHost.appletStore.queryApplet(appInfo.appId, appInfo.appType)?.let { applet ->
            if (loadHost.isLoadingFinished()) {
                reporter.reportAppletOpen(appInfo, applet, loadHost.eventCallback)
            }
        }
    }

    // Only a cold start is reported to the open callback
    private fun notifyAppletOpen() {
        // Any startType other than exactly "cold_start" skips the callback.
        if (startType == "cold_start") {
            FinAppProcessClient.appletOpenCallback?.onAppletOpen(activity, appInfo.appId, appInfo)
        }
    }

    private fun recordOpenEvent() {
        val eventRecorder = getEventRecorder()
        // The record includes the launch time from stateHelper, an empty extra string, the current
        // time, the start type and the page path.
        eventRecorder.insertEventWithExtra(
            appInfo.appId ?: "",
            appInfo.appVersion ?: "",
            appInfo.sequence,
            appInfo.isGrayVersion,
            appInfo.frameworkVersion ?: "",
            appInfo.groupId ?: "",
            appInfo.finStoreConfig.apiServer,
            stateHelper.launchTime(),
            "",
            System.currentTimeMillis(),
            startType,
            pagePath
        )
    }

    private fun removeLoadingView() {
        rootLayout.removeView(activity.finAppletContainer.containerView)
    }
}
