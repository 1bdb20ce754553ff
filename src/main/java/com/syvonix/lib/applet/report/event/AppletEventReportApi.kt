/*
 * Declares the contract for recording analytics events for applets and reading them back, with no
 * implementation here. Callers can hand over a whole object marked as Reportable, a batch of
 * ReportEvent rows for one appId, or loose fields. The field-based insert, update and replace
 * methods all begin with the same seven context values: appId, sessionId, eventType, offline,
 * appVersion, pagePath and userId. They differ only in their trailing payload, such as a string
 * key and value, a timestamp or start and end times, an ExtDataEventInfo, a count, a tag or an
 * extra number.
 */
package com.syvonix.lib.applet.report.event

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

interface AppletEventReportApi {

    /**
     * Marker interface with no members; any type implementing it can be passed to insertEvent.
     */
    interface Reportable

    /**
     * The type bound limits this entry point to Reportable types, so unrelated objects are
     * rejected at compile time.
     */
    fun<T : Reportable> insertEvent(event: T)

    /**
     * Takes ready-built ReportEvent rows, all filed under the single appId given.
     */
    fun insertEvents(appId:String, events: List<ReportEvent>)

    /**
     * Reads at most limit stored events for the given appId; the return type allows null as well
     * as a list.
     */
    fun queryEvents(appId: String, limit: Int): List<ReportEvent>?

    fun insertEventWithTimes(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String,startTime: Long, endTime: Long, appletClickId: Long, deviceInfo: String)

    fun insertStringEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, key: String, timestamp: Long)

    /**
     * Same context fields as the string variants, but the payload is a structured ExtDataEventInfo
     * instead of a key/value pair.
     */
    fun insertExtEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, extInfo: ExtDataEventInfo)

    /**
     * Adds a plain count to the ext payload; compare updateExtEventWithCount, which takes
     * countIncrement instead.
     */
    fun insertExtEventWithCount(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, extInfo: ExtDataEventInfo, count: Int)

    fun insertExtEventWithTag(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, extInfo: ExtDataEventInfo, tag: String)

    /**
     * The only field-based method here whose payload is all raw values: an event string, a Long
     * extra, extInfo as a String, and a tag.
     */
    fun insertEventWithExtra(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, event: String, extra: Long, extInfo: String, tag: String)

    fun insertStringEventWithTime(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, key: String, value: String, timestamp: Long)

    fun insertStringTaggedEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, key: String, value: String, timestamp: Long, tag:String)

    fun insertStringExtEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, key: String, value: String, timestamp: Long, extInfo: ExtDataEventInfo)

    /**
     * Takes a countIncrement where insertExtEventWithCount takes an absolute count.
     */
    fun updateExtEventWithCount(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, extInfo: ExtDataEventInfo, countIncrement: Int)

    fun updateExtEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, extInfo: ExtDataEventInfo)

    /**
     * Unlike the other string-key methods, the value here is a Long and there is no timestamp
     * parameter.
     */
    fun updateEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, key: String, value: Long)

    fun updateStringExtEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, key: String, value: String, timestamp: Long, extInfo: ExtDataEventInfo)

    /**
     * Has the same parameters as updateExtEvent; only the name distinguishes the two.
     */
    fun replaceExtEvent(appId: String, sessionId: String, eventType: Int, offline: Boolean, appVersion: String, pagePath: String, userId: String, timestamp: Long, extInfo: ExtDataEventInfo)


}
