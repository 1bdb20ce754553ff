/*
 * Batches the host's recorded events for one store server and uploads them, signed, to that store.
 * start registers a callback with hostEventRecorder. Each event for this server fetches the report
 * config asynchronously and calls reportIfDue, which picks a batch within the count and size
 * limits and uploads it. On success the batch's events are deleted and reportIfDue runs again for
 * events that arrived in the meantime. The reporting flag keeps uploads one at a time, and
 * lastReportTime drives the interval check.
 */
package com.syvonix.lib.applet.core.report

import android.app.Application
import com.google.gson.JsonParser
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.AppletStore
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.report.event.EventRecorder
import com.syvonix.lib.applet.report.event.ReportConfigManager
import com.syvonix.lib.applet.report.event.hostEventRecorder
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager

/**
 * The data reporting of one store: once [start]ed, the events the host records for this store's
 * applets are kept while the store's report config ([ReportConfigManager]) says to report their
 * type, and sent to the store in batches: when as many wait as the config's count threshold, or
 * its interval has passed since the last report; a batch stays within the config's size
 * threshold, and what the store took is dropped.
 */
class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val store: AppletStore
) {
    @Volatile
    var isStarted: Boolean = false
        private set

    /**
     * Read anew from the store config on every use, so events are matched against the current
     * server address.
     */
    private val apiServer get() = store.getFinStoreConfig().apiServer

    private val configManager by lazy { ReportConfigManager(application, store) }

    /**
     * Starts at construction, so the first interval is counted from when the reporter was made.
     */
    @Volatile
    private var lastReportTime = System.currentTimeMillis()

    /**
     * True while an upload is in flight, which makes reportIfDue return at once; success, refusal
     * and failure all reset it.
     */
    @Volatile
    private var reporting = false

    private val eventCallback = object : EventRecorder.ReportCallback {
        override fun acceptsEvent(event: ReportEvent) = event.apiUrl == apiServer

        // The recorder keeps the event only if reporting is on and the config lists the event's
        // type.
        override fun onEventAsync(event: ReportEvent, callback: (Boolean) -> Unit) =
            withConfig { callback(it.reportable && event.type in it.reportMsgTypes) }

        // Kept until it is reported.
        override fun onEventWithCallback(event: ReportEvent, callback: (Boolean) -> Unit) = callback(false)

        // Any event of this server can make the waiting ones due, so each one triggers the check.
        override fun onEvent(event: ReportEvent) {
            if (event.apiUrl == apiServer) withConfig { reportIfDue(it) }
        }
    }

    fun start() {
        isStarted = true
        hostEventRecorder.insertEvent(eventCallback)
        FLog.d("PrivateReporter", "private reporting started for ${application.packageName}")
    }

    private fun withConfig(block: (ReportConfigCache) -> Unit) =
        configManager.checkReportConfigCache(object : ReportConfigManager.ConfigCallback {
            override fun onResult(config: ReportConfigCache) = block(config)
        })

    @Synchronized
    private fun reportIfDue(config: ReportConfigCache) {
        if (reporting) return
        val waiting = hostEventRecorder.queryEvents(apiServer, Int.MAX_VALUE).orEmpty()
        // An upload is due by count or by time: with a threshold of 10, ten waiting events send at
        // once, while a single event waits until the interval has passed.
        val due = waiting.size >= config.reportCountThreshold ||
                System.currentTimeMillis() - lastReportTime >= config.reportInterval
        if (waiting.isEmpty() || !due) return
        var size = 0
        // Takes at most the count threshold, then stops before the running content length passes
        // the size limit: lengths 40, 50, 30 under 100 keep the first two. If even the first is
        // too long, it is sent alone.
        val batch = waiting.take(config.reportCountThreshold).takeWhile {
            size += it.content.length
            size <= config.reportMsgSizeThreshold
        }.ifEmpty { waiting.take(1) }
        // Set before the request goes out, so events arriving meanwhile don't start a second
        // upload.
        reporting = true
        val storeConfig = store.getFinStoreConfig()
        val req = PrivateReportReq(events = batch.map { JsonParser.parseString(it.content) })
        req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
        CryptoRequestFactory.create().uploadReport(gSon.toJson(storeConfig), req)
            .enqueue(object : ApiCallback<ApiResponse<ReportConfig>> {
                override fun onResponse(call: ApiCall<ApiResponse<ReportConfig>>, response: ApiResponseWrapper<ApiResponse<ReportConfig>>) {
                    if (response.isSuccessful()) {
                        DomainCrtStoreManager.getInstance(application).getReportEventDao(apiServer).deleteAll(batch.map { it.id })
                        lastReportTime = System.currentTimeMillis()
                        reporting = false
                        // Events recorded while this batch was on its way wait no longer.
                        return reportIfDue(config)
                    } else {
                        FLog.e("PrivateReporter", "report to $apiServer refused: $response")
                    }
                    reporting = false
                }

                override fun onFailure(call: ApiCall<ApiResponse<ReportConfig>>, t: Throwable) {
                    FLog.e("PrivateReporter", "report to $apiServer failed: ${t.localizedMessage}")
                    // The events stay stored and lastReportTime is unchanged, so the next event of
                    // this server retries them.
                    reporting = false
                }
            })
    }
}
