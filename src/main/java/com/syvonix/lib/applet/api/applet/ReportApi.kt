/*
 * Handles two reporting events from an applet: custom events and APM monitor records. Each one
 * checks its JSON parameters, fills in a missing timestamp, and passes the record to the event
 * recorder together with the running applet's identity. Both paths require the hosting context to
 * be a FinAppHomeActivity, whose FinAppInfo and container store config supply the app id, version,
 * sequence, gray flag, framework version, group id and API server. Any failed check calls onFail
 * with no message, and success returns an empty JSON object.
 */
package com.syvonix.lib.applet.api.applet

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.modules.ext.isJsonObjectEmpty
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import org.json.JSONObject

internal class ReportApi(mActivity: Activity) : BaseApi(mActivity) {
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            REPORT_EVENT -> {
                reportEvent(param, callback)
            }
            REPORT_APM_MONITOR -> {
                reportApmMonitor(param, callback)
            }
        }
    }

    private fun reportEvent(param: JSONObject, callback: ICallback) {
        if (param.isJsonObjectEmpty()) {
            callback.onFail()
            return
        }
        val eventId = param.optString("eventId")
        if (eventId.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // With no "data" object a new empty one is used; otherwise the object inside param itself
        // gets "eventName" set to eventId, replacing any existing value.
        val data = param.optJSONObject("data") ?: JSONObject()
        data.put("eventName", eventId)
        // Here the timestamp comes from data, not from param; a missing value reads as 0, so
        // values below 1 become the current time, while 5000 would be sent unchanged.
        val timestamp = data.optLong("timestamp")
        val reportedTimestamp = if (timestamp < 1) System.currentTimeMillis() else timestamp

        val finAppHomeActivity = context as? FinAppHomeActivity
        if (finAppHomeActivity == null) {
            callback.onFail()
            return
        }
        val finAppInfo = finAppHomeActivity.mFinAppInfo
        val startParams = finAppInfo.startParams
        // The launch scene is "" when the applet has no start params.
        val scene = startParams?.scene ?: ""
        val finAppletPageView = finAppHomeActivity.currentPage
        // Extra info is built from the activity and the current page's core, which is null when
        // there is no current page.
        val extData =
            ExtDataEventInfo.createExtInfo(finAppHomeActivity, finAppletPageView?.pageCore, scene = scene)
        val eventRecorder = getEventRecorder()
        eventRecorder.recordCustomEvent(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppHomeActivity.finAppletContainer.finStoreConfig.apiServer,
            reportedTimestamp, extData, data.toString()
        )
        callback.onSuccess(JSONObject())
    }

    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        if (param.isJsonObjectEmpty()) {
            callback.onFail()
            return
        }
        val eventType = param.optString("eventType")
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // Unlike reportEvent, this timestamp is read from the top-level param, with the same rule
        // that values below 1 become the current time.
        val timestamp = param.optLong("timestamp")
        val reportedTimestamp = if (timestamp < 1) System.currentTimeMillis() else timestamp
        // The payload is optional; without one the recorder receives "".
        val payload = param.optJSONObject("payload")

        val finAppHomeActivity = context as? FinAppHomeActivity
        if (finAppHomeActivity == null) {
            callback.onFail()
            return
        }
        val finAppInfo = finAppHomeActivity.mFinAppInfo
        val eventRecorder = getEventRecorder()
        eventRecorder.recordApmMonitor(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppHomeActivity.finAppletContainer.finStoreConfig.apiServer,
            eventType, eventName, reportedTimestamp, payload?.toString() ?: ""
        )
        callback.onSuccess(JSONObject())
    }

    override fun apis(): Array<String> {
        // Lists both event names that invoke dispatches on.
        return arrayOf(REPORT_APM_MONITOR, REPORT_EVENT)
    }

    companion object {
        const val REPORT_EVENT = "reportEvent"
        const val REPORT_APM_MONITOR = "reportApmMonitor"
    }
}
