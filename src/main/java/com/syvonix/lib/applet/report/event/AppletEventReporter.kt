/*
 * Forwards applet lifecycle, page, crash, click, custom-data and monitoring events to a reporting
 * service reached through the host activity's AIDL bridge. Every on* method follows the same path:
 * look up the FinAppHomeActivity for the applet id, resolve the app id, drop the event unless the
 * applet type is release and its store config is not offline, then call the matching record*Event
 * method inside activity.invokeAidlServerApi. Identity fields (version, framework version,
 * organization id, API server, sequence) are resolved against the activity's mFinAppInfo before
 * each call. The callback, query and upload members hold or return nothing, so the class keeps no
 * state and hands no results back.
 */
package com.syvonix.lib.applet.report.event

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

/**
 * Holds no fields, so every call reads fresh state from FinAppEnv and the activity's app info. An
 * event for an applet whose activity is not registered is dropped without any error.
 */
internal class AppletEventReporter : AppletEventReporterApi {

    /**
     * Reports an applet close. Only the identity fields get fallbacks; time, duration, extraTime
     * and path are sent exactly as given.
     */
    override fun onAppletClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        duration: Long,
        extraTime: Long,
        path: String
    ) {
        // The activity is looked up by the raw appletId, before any fallback, and a null result
        // ends the call with nothing sent. The lookup must return a FinAppHomeActivity or null,
        // since that is the only type the nullable cast accepts.
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        // A blank caller id is replaced by the id stored on the activity's app info. For example,
        // appletId "" with finAppInfo.appId "a1" reports as "a1", while an appletId of "b2" is
        // kept as it is.
        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        // isNullOrBlank is used because finAppInfo.appId may be null. If neither id is set, there
        // is no key to report under and the event is dropped.
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            // appType is compared to the literal "release", so any other value, including a
            // differently cased one, skips reporting. The offline flag is checked here, before any
            // IPC is attempted.
            return
        }

        // The operation name given to invokeAidlServerApi is the same as the record method called
        // in the block. The block receives the server-side interface as it.
        activity.invokeAidlServerApi("recordAppletCloseEvent") {
            try {
                // Arguments go in this order: resolved app id, version, sequence, gray flag,
                // framework version, organization id, API server, then the event-specific values.
                // Each string identity field goes through AppletTextUtils.orDefault, with the
                // finAppInfo value as the fallback and a null fallback turned into "". The gray
                // flag comes from finAppInfo.isGrayVersion. A negative sequence such as -1 is
                // replaced by finAppInfo.sequence, while 0 and above are sent unchanged.
                it.recordAppletCloseEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    duration,
                    extraTime,
                    path
                )
            } catch (e: Exception) {
                // Any Exception from the recording call is printed and swallowed, so a failed
                // report does not propagate out of the block or reach the event's caller.
                e.printStackTrace()
            }
            // The block always yields null, so no result of the recording call is handed back
            // through invokeAidlServerApi.
            null
        }
    }

    /**
     * Reports an applet launch with extension data. Unlike onAppletShow, which forwards its own
     * source parameter, the source sent here is finAppInfo.from.
     */
    override fun onAppletLaunch(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        extData: ExtDataEventInfo,
        source: Int
    ) {
        // Same lookup-and-gate sequence as onAppletClose: a missing activity, an unresolvable app
        // id, a non-release type or offline mode each end the call before any IPC.
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAppletLaunchEvent") {
            try {
                // finAppInfo.from fills the final source slot, after time and extData.
                it.recordAppletLaunchEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    extData,
                    finAppInfo.from
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports the applet becoming visible. Field resolution is the same as for launch, except that
     * the caller's source value is passed through unchanged.
     */
    override fun onAppletShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        extData: ExtDataEventInfo,
        source: Int
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAppletShowEvent") {
            try {
                // extData and source are forwarded as received. Only the identity fields before
                // time are resolved against finAppInfo.
                it.recordAppletShowEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    extData,
                    source
                )
            } catch (e: Exception) {
                // As with the other events, a failure is printed once and not retried, so a lost
                // show event is simply gone.
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports a share action that carries only time and extData after the shared identity fields,
     * with no source or duration.
     */
    override fun onAppletShare(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        extData: ExtDataEventInfo
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAppletShareEvent") {
            try {
                // Takes one argument fewer than launch and show: only extData follows time.
                it.recordAppletShareEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    extData
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports the applet moving out of view. Its parameters and argument order are identical to
     * onAppletShare; only the operation name and record method differ.
     */
    override fun onAppletHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        extData: ExtDataEventInfo
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAppletHideEvent") {
            try {
                it.recordAppletHideEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    extData
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports a completed start with a description, duration, start type and path, all forwarded
     * unchanged after time.
     */
    override fun onAppletStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        desc: String,
        duration: Long,
        startType: String,
        path: String
    ) {
        val activity = FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAppletStartEvent") {
            try {
                // desc, duration, startType and path follow time in that order. desc, startType
                // and path are all Strings, so swapping any two of them would still compile while
                // sending the wrong values.
                it.recordAppletStartEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    desc,
                    duration,
                    startType,
                    path
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports a failed start. Its parameter list puts desc before time, and the record call keeps
     * that order.
     */
    override fun onAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        time: Long
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAppletStartFailEvent") {
            try {
                // Here desc comes before time, the reverse of onAppletStart, matching this
                // method's own parameter order.
                it.recordAppletStartFailEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    desc,
                    time
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports a page leaving view. pageId and pagePath identify the page and come before time in
     * the record call.
     */
    override fun onPageHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        time: Long,
        extData: ExtDataEventInfo
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordPageHideEvent") {
            try {
                it.recordPageHideEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    pageId,
                    pagePath,
                    time,
                    extData
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports a sandbox crash with a description. Its signature and argument order match
     * onAppletStartFail: desc, then time.
     */
    override fun onSandboxCrash(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        time: Long
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordSandboxCrashEvent") {
            try {
                it.recordSandboxCrashEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    desc,
                    time
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports caller-defined data. customData is a String forwarded after extData with no parsing
     * and no fallback.
     */
    override fun onCustomData(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        extData: ExtDataEventInfo,
        customData: String
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordCustomDataEvent") {
            try {
                it.recordCustomDataEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    extData,
                    customData
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports an element click, carrying only time and extData after the shared identity fields.
     */
    override fun onElementClick(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        extData: ExtDataEventInfo
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordElementClickEvent") {
            try {
                it.recordElementClickEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    time,
                    extData
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports an access exception. The url, desc and time are passed in that order, after the
     * identity fields.
     */
    override fun onAccessException(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        time: Long
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordAccessExceptionEvent") {
            try {
                it.recordAccessExceptionEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    url,
                    desc,
                    time
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Reports a monitoring event described by eventType, eventName and a payload string. time sits
     * between the name and the payload, so the order is type, name, time, payload.
     */
    override fun onApmMonitor(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        time: Long,
        payload: String
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordApmMonitorEvent") {
            try {
                it.recordApmMonitorEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    eventType,
                    eventName,
                    time,
                    payload
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Counterpart of onPageHide with the same arguments. The two differ only in the operation name
     * and the record method.
     */
    override fun onPageShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        grayVersion: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        time: Long,
        extData: ExtDataEventInfo
    ) {
        val activity =
            FinAppEnv.getAppletActivity(appletId) as FinAppHomeActivity? ?: return
        val finAppInfo = activity.mFinAppInfo

        val appId = if (appletId.isBlank()) finAppInfo.appId else appletId
        if (appId.isNullOrBlank()) {
            return
        }

        // 非正式版或离线模式不进行上报
        if (finAppInfo.appType != "release" || finAppInfo.finStoreConfig.isOffline) {
            return
        }

        activity.invokeAidlServerApi("recordPageShowEvent") {
            try {
                it.recordPageShowEvent(
                    appId,
                    AppletTextUtils.orDefault(appletVersion, finAppInfo.appVersion ?: ""),
                    if (sequence < 0) finAppInfo.sequence else sequence,
                    finAppInfo.isGrayVersion,
                    AppletTextUtils.orDefault(frameworkVersion, finAppInfo.frameworkVersion ?: ""),
                    AppletTextUtils.orDefault(organId, finAppInfo.groupId ?: ""),
                    AppletTextUtils.orDefault(apiUrl, finAppInfo.finStoreConfig?.apiServer ?: ""),
                    pageId,
                    pagePath,
                    time,
                    extData
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Accepts any Callback subtype but keeps nothing, because this class has no field to store it
     * in.
     */
    override fun <T : AppletEventReporterApi.Callback> addCallback(callback: T) {

    }

    /**
     * Returns null for every server and count, so callers must handle a null result rather than
     * expect an empty list.
     */
    override fun queryEvents(apiServer: String, reportCount: Int): List<ReportEvent>? = null

    /**
     * Does nothing with the given events. In this class, events leave one at a time through the
     * AIDL calls above rather than in batches.
     */
    override fun uploadEvents(apiServer: String, events: List<ReportEvent>) {

    }

    companion object

}
