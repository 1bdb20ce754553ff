/*
 * Models the data-report events. Event holds the fields every report shares, and each subclass
 * fixes the type string and the payload class. Gson writes the property names as they stand, so
 * the snake_case names are the JSON keys. apiUrl is @Transient: it stays out of the JSON, yet
 * toReportEvent stores it beside the JSON in a ReportEvent row, under a fresh random UUID.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import java.util.UUID

/**
 * An event of an applet as the store's data report takes it: what happened ([type]) and when, the
 * applet's build and store, where it came from ([from]), its user (a token, not the id) and what
 * the event carries ([payload], [extData]).
 */
abstract class Event<Payload>(
    val type: String,
    val timestamp: Long,
    val applet_id: String,
    val applet_version: String,
    val source_type: Int,
    val is_local: Boolean,
    val framework_version: String,
    val organ_id: String,
    @Transient val apiUrl: String,
    val payload: Payload,
    val ext_data: ExtDataEventInfo? = null
) {
    /**
     * from and userId are set after construction rather than passed in, and they are serialised
     * like the constructor fields; from starts at 0.
     */
    var from: Int = 0
    var userId: String? = null

    /**
     * Prints the type followed by the full JSON, serialising the whole event on each call.
     */
    override fun toString(): String = "$type ${gSon.toJson(this)}"
}

/** What most events carry: the network the device was on. */
open class EventPayload {
    /**
     * Set after construction, so a payload can be built first and given the network name later.
     */
    var net_name: String? = null
}

/**
 * Payload of applet_start: a description, the start's duration, its start_type and the page path.
 */
class AppletStartEventPayload(val desc: String, val duration: Long, val start_type: String, val path: String) : EventPayload()

/**
 * Carries only a description, plus the network name that every EventPayload has.
 */
class AppletStartFailEventPayload(val desc: String) : EventPayload()

class AppletCloseEventPayload(val time_leave: Long, val time_enter: Long, val path: String) : EventPayload()

/**
 * page_show and page_hide payloads have the same shape and stay separate types; page_id and
 * page_path name the page.
 */
class PageShowEventPayload(val page_id: String, val page_path: String) : EventPayload()

class PageHideEventPayload(val page_id: String, val page_path: String) : EventPayload()

class AccessExceptionEventPayload(val url: String, val desc: String) : EventPayload()

/**
 * Each subclass passes its constant type string, e.g. AppletStartEvent reports as applet_start.
 * Start, start-fail, close and access-exception events pass no extData, so their ext_data stays
 * null.
 */
class AppletStartEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletStartEventPayload
) : Event<AppletStartEventPayload>("applet_start", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload)

/**
 * Reported as applet_start_fail.
 */
class AppletStartFailEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletStartFailEventPayload
) : Event<AppletStartFailEventPayload>("applet_start_fail", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload)

/**
 * Reported as applet_close, with the enter and leave times and the path in its payload.
 */
class AppletCloseEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AppletCloseEventPayload
) : Event<AppletCloseEventPayload>("applet_close", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload)

/**
 * Reported as access_exception, with a url and a description in its payload.
 */
class AccessExceptionEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: AccessExceptionEventPayload
) : Event<AccessExceptionEventPayload>("access_exception", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload)

/**
 * Page, lifecycle, share and click events require a non-null ExtDataEventInfo.
 */
class PageShowEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: PageShowEventPayload, extData: ExtDataEventInfo
) : Event<PageShowEventPayload>("page_show", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

class PageHideEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: PageHideEventPayload, extData: ExtDataEventInfo
) : Event<PageHideEventPayload>("page_hide", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

/**
 * Launch, show, hide, share and click events carry only the base EventPayload, so in the JSON the
 * type string alone tells them apart.
 */
class AppletLaunchEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: EventPayload, extData: ExtDataEventInfo
) : Event<EventPayload>("applet_launch", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

class AppletShowEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: EventPayload, extData: ExtDataEventInfo
) : Event<EventPayload>("applet_show", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

class AppletHideEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: EventPayload, extData: ExtDataEventInfo
) : Event<EventPayload>("applet_hide", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

class AppletShareEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: EventPayload, extData: ExtDataEventInfo
) : Event<EventPayload>("applet_share", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

class ElementClickEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: EventPayload, extData: ExtDataEventInfo
) : Event<EventPayload>("element_click", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

/** An applet's own event (its report call): [custom_data] is what the applet sent. */
class AppletCustomEvent(
    timestamp: Long, appletId: String, version: String, sourceType: Int, isLocal: Boolean,
    frameworkVersion: String, organId: String, apiUrl: String, payload: EventPayload, extData: ExtDataEventInfo,
    val custom_data: JsonObject?
) : Event<EventPayload>("applet_custom", timestamp, appletId, version, sourceType, isLocal, frameworkVersion, organId, apiUrl, payload, extData)

/** The event as it waits to be reported: its JSON under a new id. */
fun <Payload> Event<Payload>.toReportEvent(): ReportEvent =
    ReportEvent(UUID.randomUUID().toString(), type, applet_id, apiUrl, timestamp, gSon.toJson(this))
