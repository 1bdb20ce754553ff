/*
 * The contract an applet screen's event reporter keeps. Each report method names the applet in the
 * same leading parameters: id, version, sequence, gray flag, framework version, organization id
 * and the store's apiUrl. Event-specific data follows them, and each method is one kind of event.
 * Callbacks are registered with addCallback. Waiting events are read back with queryEvents and
 * sent with uploadEvents, so they are queried and then uploaded for the same apiServer.
 */
package com.syvonix.lib.applet.report.event

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

/**
 * How an applet screen reports what happens to it (launch, show, hide, pages, custom data, …) for
 * the store's data report; what reports them also keeps the callbacks told of them and the events
 * waiting to go.
 */
interface AppletEventReporterApi {

    /** Told of reported events. */
    interface Callback

    /**
     * Close carries how long the applet ran (duration), an extra time value and the page path.
     */
    fun onAppletClose(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, duration: Long, extraTime: Long, path: String)

    /**
     * Launch and show both carry a source code as well as the extension data.
     */
    fun onAppletLaunch(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, extData: ExtDataEventInfo, source: Int)

    fun onAppletShow(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, extData: ExtDataEventInfo, source: Int)

    fun onAppletShare(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, extData: ExtDataEventInfo)

    fun onAppletHide(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, extData: ExtDataEventInfo)

    /**
     * Start carries a description, its duration, a start type and the path it started on.
     */
    fun onAppletStart(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, desc: String, duration: Long, startType: String, path: String)

    /**
     * A failed start carries a description in place of extension data.
     */
    fun onAppletStartFail(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, desc: String, time: Long)

    /**
     * Page hide and show name the page by id and path.
     */
    fun onPageHide(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, time: Long, extData: ExtDataEventInfo)

    /**
     * A sandbox crash carries a description in place of extension data.
     */
    fun onSandboxCrash(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, desc: String, time: Long)

    /**
     * Custom data travels as one string beside the extension data.
     */
    fun onCustomData(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, extData: ExtDataEventInfo, customData: String)

    fun onElementClick(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, extData: ExtDataEventInfo)

    /**
     * An access exception names the URL concerned and a description.
     */
    fun onAccessException(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, url: String, desc: String, time: Long)

    /**
     * An APM event carries its type, name and payload as strings.
     */
    fun onApmMonitor(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, eventType: String, eventName: String, time: Long, payload: String)

    fun onPageShow(appletId: String, appletVersion: String, sequence: Int, grayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, pagePath: String, time: Long, extData: ExtDataEventInfo)

    /**
     * Only types implementing the Callback marker interface can be registered.
     */
    fun <T : Callback> addCallback(callback: T)

    /**
     * Reads waiting events for the store at apiServer, with reportCount passed as the count asked
     * for. The result may be null.
     */
    fun queryEvents(apiServer: String, reportCount: Int): List<ReportEvent>?

    fun uploadEvents(apiServer: String, events: List<ReportEvent>)
}
