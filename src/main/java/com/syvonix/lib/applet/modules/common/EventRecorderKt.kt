/*
 * Central recorder for applet lifecycle events, called with each event's details. Every method
 * writes one debug line to FLog under the tag EventRecorder. All but the load and start results
 * then pass the same values to one shared AppletEventReporter. Download failures and applet-info
 * requests both go to the reporter's access-exception method, while the other events each have a
 * reporter method of their own. The recorder keeps no state beyond its reporter, so calls may come
 * in any order.
 */
package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.report.event.AppletEventReporter

/**
 * Records applet load and start results to the SDK log; an applet screen's open, close, start
 * failure, page, custom, APM, share and access-failure events also go to the host
 * ([AppletEventReporter]) for the store's data report.
 */
class LoadEventRecorder {

    /**
     * One reporter per recorder; with the single top-level eventRecorder, every report goes
     * through this same reporter.
     */
    private val reporter = AppletEventReporter()

    /**
     * Logs only; the load result never reaches the reporter. The flags are logged as given, with
     * isConvert and isFontLarge already strings.
     */
    fun recordLoadResult(
        appId: String, result: String, errCode: Int, isChatToolbar: Boolean, isConvert: String,
        isFontLarge: String, host: String, errReason: String, timestamp: Long
    ) {
        FLog.d(TAG, "load appId=$appId result=$result errCode=$errCode host=$host reason=$errReason at $timestamp" +
                " chatToolbar=$isChatToolbar convert=$isConvert fontLarge=$isFontLarge")
    }

    /**
     * Like recordLoadResult, this only logs, with the start sequence in place of an error code.
     */
    fun recordAppletStartEvent(
        appId: String, result: String, sequence: Int, isChatToolbar: Boolean, isConvert: String,
        isFontLarge: String, host: String, errReason: String, timestamp: Long
    ) {
        FLog.d(TAG, "start appId=$appId result=$result sequence=$sequence host=$host reason=$errReason at $timestamp" +
                " chatToolbar=$isChatToolbar convert=$isConvert fontLarge=$isFontLarge")
    }

    /** A package download that failed, with the build and server it was for. */
    fun recordDownloadFailure(
        appId: String, appVersion: String, appSequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        groupId: String, apiServer: String, url: String, error: String, timestamp: Long
    ) {
        // organ in the log is the groupId, which fills the slot that other methods fill with
        // organId.
        FLog.d(TAG, "download failed appId=$appId version=$appVersion sequence=$appSequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$groupId server=$apiServer url=$url error=$error at $timestamp")
        // Passed to the reporter in the same order as this method's parameters.
        reporter.onAccessException(appId, appVersion, appSequence, inGrayRelease, frameworkVersion, groupId, apiServer, url, error, timestamp)
    }

    /** An applet-info request of a release build: the applet, the endpoint [url] and its result [desc]. */
    fun recordAppletInfoEvent(
        appletId: String, appletVersion: String, sequence: Int, usedLocalPackage: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, url: String, desc: String, timestamp: Long
    ) {
        FLog.d(TAG, "applet info appId=$appletId version=$appletVersion sequence=$sequence local=$usedLocalPackage" +
                " framework=$frameworkVersion organ=$organId host=$apiUrl url=$url desc=$desc at $timestamp")
        // Uses the same reporter method as download failures; the endpoint url and desc fill the
        // slots that a failure's url and error take.
        reporter.onAccessException(appletId, appletVersion, sequence, usedLocalPackage, frameworkVersion, organId, apiUrl, url, desc, timestamp)
    }

    /** A failed applet start: the applet's build, its server and the [desc] of the failure. */
    fun insertStringEvent(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, desc: String?, timestamp: Long
    ) {
        FLog.d(TAG, "start failed appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl desc=$desc at $timestamp")
        // A null desc is logged as null but sent to the reporter as an empty string.
        reporter.onAppletStartFail(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, desc.orEmpty(), timestamp)
    }

    /** An applet opened: how long its launch took, the [startType] and the first page's [path]. */
    fun insertEventWithExtra(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, duration: Long, desc: String, timestamp: Long, startType: String, path: String
    ) {
        // took is the duration as given, and desc goes into the log line bare, between took and
        // type.
        FLog.d(TAG, "open appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl took=$duration $desc type=$startType" +
                " path=$path at $timestamp")
        // The reporter takes timestamp before desc and duration, so the arguments are reordered
        // from this method's own order; keep both lists in step when changing either one.
        reporter.onAppletStart(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, timestamp, desc, duration, startType, path)
    }

    /** An applet closed: its build, its server, when it closed and how long it was open. */
    fun onAppletClose(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, timestamp: Long, startTime: Long, endTime: Long, path: String
    ) {
        // The open time is endTime minus startTime, in whatever unit the caller uses. For example,
        // startTime 1000 and endTime 4000 log open=3000.
        FLog.d(TAG, "close appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl open=${endTime - startTime}" +
                " path=$path at $timestamp")
        // The raw start and end times go to the reporter, not their difference.
        reporter.onAppletClose(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, timestamp, startTime, endTime, path)
    }

    /** A page showed: the applet's build and server, the page's view id and path, and its report info. */
    fun recordPageShow(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long, extInfo: ExtDataEventInfo
    ) {
        // extInfo is serialised to JSON for the log line only; the reporter receives the object
        // itself.
        FLog.d(TAG, "page show appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl page=$pageId $pagePath at $timestamp" +
                " ${extInfo.toJson()}")
        reporter.onPageShow(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, extInfo)
    }

    /** A page was hidden (its report info carries how long it showed). */
    fun recordPageHide(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, pageId: String, pagePath: String, timestamp: Long, extInfo: ExtDataEventInfo
    ) {
        FLog.d(TAG, "page hide appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl page=$pageId $pagePath at $timestamp" +
                " ${extInfo.toJson()}")
        // Takes the same arguments in the same order as recordPageShow; no duration is computed
        // here.
        reporter.onPageHide(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp, extInfo)
    }

    /** A custom event the applet reported (reportEvent): its [data] (JSON, eventName inside). */
    fun recordCustomEvent(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, timestamp: Long, extInfo: ExtDataEventInfo, data: String
    ) {
        FLog.d(TAG, "custom event appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl at $timestamp ${extInfo.toJson()} data=$data")
        // data is passed through as given and unparsed, in both the log and the report.
        reporter.onCustomData(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, timestamp, extInfo, data)
    }

    /** A performance metric the applet reported (reportApmMonitor). */
    fun recordApmMonitor(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, eventType: String, eventName: String, timestamp: Long, payload: String
    ) {
        FLog.d(TAG, "apm appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl type=$eventType name=$eventName" +
                " at $timestamp payload=$payload")
        // eventType and eventName travel alongside the payload string, which is passed through
        // unparsed.
        reporter.onApmMonitor(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, eventType, eventName, timestamp, payload)
    }

    /** The applet was shared (the host's share handler took it). */
    fun recordShareAppletEvent(
        appletId: String, appletVersion: String, sequence: Int, inGrayRelease: Boolean, frameworkVersion: String,
        organId: String, apiUrl: String, timestamp: Long, extInfo: ExtDataEventInfo
    ) {
        FLog.d(TAG, "share appId=$appletId version=$appletVersion sequence=$sequence gray=$inGrayRelease" +
                " framework=$frameworkVersion organ=$organId server=$apiUrl at $timestamp ${extInfo.toJson()}")
        // Carries no share target or outcome: only the applet's build, its server, the time and
        // extInfo are reported.
        reporter.onAppletShare(appletId, appletVersion, sequence, inGrayRelease, frameworkVersion, organId, apiUrl, timestamp, extInfo)
    }

    private companion object {
        /**
         * Tag of every log line written here.
         */
        const val TAG = "EventRecorder"
    }
}

/** The SDK's one event recorder. */
val eventRecorder = LoadEventRecorder()
