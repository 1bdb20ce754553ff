/*
 * Formats SDK log lines for applet messaging, downloads, offline packages, SDK init config and
 * applet state changes. Most lines start with the appId and are written through FLog under a tag
 * from FLogCommonTag. The three inbound loggers (page, web view, service) first call
 * handleSpecialLog. It either drops four named events entirely or writes a shorter line without
 * params when the type contains "publish". Only when it returns false is the full line with params
 * written. Every message is logged at info level except failed downloads, which use warning level.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLogCommonTag.APPLET_STATUS
import com.syvonix.lib.applet.modules.log.FLogCommonTag.DOWNLOAD
import com.syvonix.lib.applet.modules.log.FLogCommonTag.OFFLINE_PACKAGE
import com.syvonix.lib.applet.modules.log.FLogCommonTag.PAGE_TO_SDK
import com.syvonix.lib.applet.modules.log.FLogCommonTag.SDK_INIT
import com.syvonix.lib.applet.modules.log.FLogCommonTag.SDK_TO_PAGE
import com.syvonix.lib.applet.modules.log.FLogCommonTag.SDK_TO_WEB_VIEW
import com.syvonix.lib.applet.modules.log.FLogCommonTag.SERVICE_TO_SDK
import com.syvonix.lib.applet.modules.log.FLogCommonTag.WEB_VIEW_TO_SDK
import com.syvonix.xlog.XLogLevel

fun logSdkToPage(appId: String?, js: String?) {
    FLog.i(SDK_TO_PAGE, "[appId=$appId] js:$js")
}

fun logSdkToWebViewPage(appId: String?, js: String?) {
    FLog.i(SDK_TO_WEB_VIEW, "[appId=$appId] js:$js")
}

fun logPageToSdk(appId: String?, type: String, event: String?, params: String?) {
    if (!handleSpecialLog(PAGE_TO_SDK, appId, type, event)) {
        FLog.i(PAGE_TO_SDK, "[appId=$appId] [type=$type] event:$event params:$params")
    }
}

fun logWebViewPageToSdk(appId: String?, type: String, event: String?, params: String?) {
    if (!handleSpecialLog(WEB_VIEW_TO_SDK, appId, type, event)) {
        FLog.i(WEB_VIEW_TO_SDK, "[appId=$appId] [type=$type] event:$event params:$params")
    }
}

fun logServiceToSdk(appId: String?, type: String, event: String?, params: String?) {
    if (!handleSpecialLog(SERVICE_TO_SDK, appId, type, event)) {
        FLog.i(SERVICE_TO_SDK, "[appId=$appId] [type=$type] event:$event params:$params")
    }
}

/**
 * Returns true when the caller must not log anything more, because the event was dropped or a
 * params-free line was already written here. The event check runs first, so a listed event such as
 * "addPerformance" logs nothing even when its type contains "publish". Example: type "publish"
 * with event "onTap" logs "[appId=a] [type=publish] event:onTap " and returns true.
 */
private fun handleSpecialLog(tag: String, appId: String?, type: String, event: String?): Boolean {
    when (event) {
        "custom_event_vdSync",
        "custom_event_vdSyncBatch",
        "reportApmMonitor",
        "addPerformance" -> {
            return true
        }
    }

    // This is a substring match, so any type containing "publish" anywhere takes this branch.
    if (type.contains("publish")) {
        FLog.i(tag, "[appId=$appId] [type=$type] event:$event ")
        return true
    }

    return false
}

fun logFinSdkInit(finAppConfig: FinAppConfig) {
    // The config is only serialized to JSON with gSon when logging is enabled and the level is
    // info or lower, so the serialization cost is skipped otherwise.
    if (FLog.isEnableLog() && FLog.getLogLevel() <= XLogLevel.LEVEL_INFO) {
        FLog.i(SDK_INIT, gSon.toJson(finAppConfig))
    }
}

fun logAppletStatus(appId: String?, from: AppletState, to: AppletState) {
    // Both states are printed through AppletState.nameResolver rather than their raw values.
    FLog.i(APPLET_STATUS, "[appId=$appId] from ${AppletState.nameResolver.nameOf(from)} to ${AppletState.nameResolver.nameOf(to)}")
}

fun logDownloadRequest(appId: String?, url: String) {
    FLog.i(DOWNLOAD, "[appId=$appId] will download url:$url")
}

fun logDownloadResponse(success: Boolean, appId: String?, url: String, fileName: String?, error: String?) {
    if (success) {
        FLog.i(DOWNLOAD, "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        FLog.w(DOWNLOAD, "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

fun logOfflinePackage(msg: String) {
    FLog.i(OFFLINE_PACKAGE, msg)
}
