/*
 * Turns applet lifecycle, page, click, share and error reports into typed event objects, fills in
 * shared fields, and passes them to registered callbacks. Each reporting override builds one event
 * class from the common applet metadata and a payload, then passes it to recordEvent. recordEvent
 * skips offline applets, fills in the source, a user token and the network name, and then picks
 * the first callback that accepts the event. That callback decides in two asynchronous steps
 * whether the event is stored in a per-API-URL local store and broadcast. Callbacks are registered
 * through insertEvent and kept in one set that every call reads. queryEvents and insertEvents read
 * and write the same per-URL store directly.
 */
package com.syvonix.lib.applet.report.event

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCustomEvent
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.ElementClickEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Holds no state except the callback set, so the result of each reporting call depends on which
 * callbacks were registered beforehand.
 */
internal class EventRecorder : AppletEventReportApi {

    /**
     * Records an AppletShareEvent with an empty base payload plus the given extData.
     */
    override fun replaceExtEvent(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, extData: ExtDataEventInfo
    ) {
        recordEvent(
            AppletShareEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                extData
            )
        )
    }

    /**
     * Only ReportCallback implementations are kept; any other Reportable is ignored without error.
     * The set stores each equal instance once, so registering the same callback twice has no extra
     * effect.
     */
    override fun <T : AppletEventReportApi.Reportable> insertEvent(callback: T) {
        if (callback is ReportCallback) {
            callbacks.add(callback)
        }
    }

    /**
     * Records an AppletShowEvent and stores count in its from field.
     */
    override fun updateExtEventWithCount(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long,
        extData: ExtDataEventInfo, count: Int
    ) {
        AppletShowEvent(
            timestamp,
            appletId,
            appletVersion,
            sourceType,
            isLocal,
            frameworkVersion,
            organId,
            apiUrl,
            EventPayload(),
            extData
        ).apply {
            // fillEventFields may still replace this value. With count 3 and the applet running,
            // from ends up as the running applet's own from. It stays 3 only when no running
            // applet info is found.
            from = count
        }.let { recordEvent(it) }
    }

    /**
     * Records an AppletLaunchEvent; count goes into from and is subject to the same overwrite as
     * in updateExtEventWithCount.
     */
    override fun insertExtEventWithCount(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, extData: ExtDataEventInfo, count: Int
    ) {
        AppletLaunchEvent(
            timestamp,
            appletId,
            appletVersion,
            sourceType,
            isLocal,
            frameworkVersion,
            organId,
            apiUrl,
            EventPayload(),
            extData
        ).apply {
            from = count
        }.let { recordEvent(it) }
    }

    /**
     * Records an AppletHideEvent with an empty base payload and extData.
     */
    override fun updateExtEvent(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, extData: ExtDataEventInfo
    ) {
        recordEvent(
            AppletHideEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                extData
            )
        )
    }

    /**
     * Records an AppletStartEvent whose payload carries desc, duration, startType and path in that
     * order.
     */
    override fun insertEventWithExtra(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        duration: Long, desc: String, timestamp: Long, startType: String, path: String
    ) {
        recordEvent(
            AppletStartEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartEventPayload(
                    desc,
                    duration,
                    startType,
                    path
                )
            )
        )
    }

    /**
     * Records a PageHideEvent identified by pageId and pagePath.
     */
    override fun updateStringExtEvent(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        pageId: String, pagePath: String, timestamp: Long, extData: ExtDataEventInfo
    ) {
        recordEvent(
            PageHideEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                PageHideEventPayload(
                    pageId,
                    pagePath
                ),
                extData
            )
        )
    }

    /**
     * Records an AppletStartFailEvent whose payload holds only desc.
     */
    override fun insertStringEvent(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        desc: String, timestamp: Long
    ) {
        recordEvent(
            AppletStartFailEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartFailEventPayload(desc)
            )
        )
    }

    /**
     * Records an AppletCloseEvent; time_leave is passed to the payload before time_enter.
     */
    override fun insertEventWithTimes(
        appletId: String, appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String, timestamp: Long,
        time_enter: Long, time_leave: Long, path: String
    ) {
        recordEvent(
            AppletCloseEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                AppletCloseEventPayload(
                    time_leave, time_enter, path
                )
            )
        )
    }

    /**
     * Records an ElementClickEvent with an empty base payload and extData.
     */
    override fun insertExtEvent(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, extData: ExtDataEventInfo
    ) {
        recordEvent(
            ElementClickEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                extData
            )
        )
    }

    /**
     * Records a PageShowEvent identified by pageId and pagePath.
     */
    override fun insertStringExtEvent(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        pageId: String, pagePath: String, timestamp: Long, extData: ExtDataEventInfo
    ) {
        recordEvent(
            PageShowEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                PageShowEventPayload(
                    pageId, pagePath
                ),
                extData
            )
        )
    }

    /**
     * Records an AccessExceptionEvent carrying the failing url and its description.
     */
    override fun insertStringEventWithTime(
        appletId: String, appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        url: String, desc: String, timestamp: Long
    ) {
        recordEvent(
            AccessExceptionEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                AccessExceptionEventPayload(
                    url,
                    desc
                )
            )
        )
    }

    /**
     * customData is parsed with Gson into a JsonObject before the event exists. Malformed JSON
     * makes Gson throw from this call, and then nothing is recorded.
     */
    override fun insertExtEventWithTag(
        appletId: String,
        appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        timestamp: Long, extData: ExtDataEventInfo, customData: String
    ) {
        recordEvent(
            AppletCustomEvent(
                timestamp,
                appletId,
                appletVersion,
                sourceType,
                isLocal,
                frameworkVersion,
                organId,
                apiUrl,
                EventPayload(),
                extData,
                gSon.fromJson(customData, JsonObject::class.java)
            )
        )
    }

    /**
     * Resolved again on every access. It needs FinAppClient.application to be set, or the non-null
     * assertion throws.
     */
    private val database: DomainCrtStoreManager
        get() = DomainCrtStoreManager.getInstance(FinAppClient.application!!)

    /**
     * Runs synchronously up to the callback handoff; storing happens later, inside the callbacks'
     * completion lambdas.
     */
    private fun <Payload> recordEvent(event: Event<Payload>) {
        // Checked before any field filling, so an offline applet's event leaves no trace at all.
        if (isOffline(event)) {
            return
        }
        fillEventFields(event)
        FLog.d(TAG, "record $event")
        // With no registered callbacks the event is neither delivered nor stored locally.
        if (callbacks.isEmpty()) {
            FLog.d(TAG, "record callbacks is empty")
            return
        }
        // Converted only after fillEventFields, so the stored record includes from, userId and
        // net_name.
        val reportEvent = event.toReportEvent()
        // Only the first callback that accepts the event handles it; the event is
        // stored locally when that callback answers false in its second step.
        val callback = callbacks.find { it.acceptsEvent(reportEvent) }
        // If no callback accepts, the event is dropped. A false answer from the async step also
        // drops it, because the second step then never runs.
        callback?.onEventAsync(reportEvent) {
            if (it) {
                callback.onEventWithCallback(reportEvent) {
                    if (!it) {
                        // Only a false answer from the second step leads to local storage.
                        recordReportEvent(reportEvent)
                    }
                }
            }
        }
    }

    /**
     * Only an applet whose activity is a FinAppHomeActivity can be offline, as decided by its
     * store config. A missing activity or any other activity type yields false, so the event is
     * recorded.
     */
    private fun <Payload> isOffline(event: Event<Payload>): Boolean {
        return FinAppEnv.getAppletActivity(event.applet_id).let { it as? FinAppHomeActivity }?.let {
            it.appContext.finAppInfo.finStoreConfig.isOffline
        } ?: false
    }

    /**
     * The event is inserted before the callbacks are notified, so every callback, including the
     * one that declined it, can already find it in the store.
     */
    private fun recordReportEvent(event: ReportEvent) {
        FLog.d(TAG, "recordReportEvent : $event")
        database.getReportEventDao(event.apiUrl).insert(event)
        // Notification goes to every registered callback, not only to the one that handled the
        // event.
        callbacks.forEach { it.onEvent(event) }
    }

    /**
     * Mutates the event in place; each step leaves the field unchanged when its source is absent.
     */
    private fun <Payload> fillEventFields(event: Event<Payload>) {
        // An empty applet_id skips the lookup. An applet that is not running also leaves from as
        // the caller set it.
        if (event.applet_id.isNotEmpty()) {
            FinAppClient.appletApiManager.getAppletInfoFromRunning(event.applet_id)
                ?.let { event.from = it.from }
        }
        // userId is set only when a config exists and its userId is non-empty. The stored value is
        // the token generated from that id, not the id itself.
        FinAppClient.finAppConfig?.userId?.let {
            if (it.isNotEmpty()) {
                event.userId = FinAppClient.appletApiManager.generateTokenWithOriginText(it)
            }
        }

        // Only payloads that are EventPayload instances get a network name. A null network type
        // leaves net_name untouched, and any other value is lowercased with the default locale.
        val payload = event.payload
        if (payload is EventPayload) {
            val net_work =
                NetworkUtils.getNetworkType(FinAppClient.application!!)?.toLowerCase(Locale.getDefault())
            net_work?.let { payload.net_name = it }
        }
    }

    /**
     * Returns the first num entries in the order getAll yields them, or all of them when fewer
     * exist. Null comes back when the DAO returns null, and a negative num makes take throw.
     */
    override fun queryEvents(apiServer: String, num: Int): List<ReportEvent>? {
        return database.getReportEventDao(apiServer).getAll()?.take(num)
    }

    /**
     * Bulk insert straight into the given server's store; no field filling, offline check or
     * callback runs.
     */
    override fun insertEvents(apiServer: String, events: List<ReportEvent>) {
        database.getReportEventDao(apiServer).insertAll(events)
    }

    /**
     * The only shared state, read by every recordEvent and recordReportEvent call and written by
     * insertEvent. It is created on first use.
     */
    private val callbacks: MutableSet<ReportCallback> by lazy { mutableSetOf<ReportCallback>() }

    override fun insertStringTaggedEvent(
        appletId: String, appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        eventType: String, eventName: String, timestamp: Long, payload: String
    ) {
    }

    override fun updateEvent(
        appletId: String, appletVersion: String, sourceType: Int, isLocal: Boolean,
        frameworkVersion: String, organId: String, apiUrl: String,
        desc: String, timestamp: Long
    ) {
    }

    /**
     * acceptsEvent selects the handler, onEventAsync is the first gate and onEventWithCallback the
     * second. onEvent fires on every callback after an event is stored locally.
     */
    interface ReportCallback : AppletEventReportApi.Reportable {
        fun onEvent(event: ReportEvent)
        fun onEventWithCallback(event: ReportEvent, callback: (Boolean) -> Unit)
        fun onEventAsync(event: ReportEvent, callback: (Boolean) -> Unit)
        fun acceptsEvent(event: ReportEvent): Boolean
    }

    companion object {
        /**
         * Tag used in all of this class's debug log lines.
         */
        private const val TAG = "EventRecorder"

    }
}
