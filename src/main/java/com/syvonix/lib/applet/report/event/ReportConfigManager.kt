/*
 * Supplies the event-reporting settings, keeping them as a JSON string in a preference whose key
 * includes the API server. checkReportConfigCache is the entry point: if the stored copy is at
 * most a day old, it hands it to the callback at once. Otherwise fetchReportConfig sends the store
 * config and device info to the server. On success it stores the returned settings; on an error or
 * failure it stores built-in defaults. In every case loadReportConfigCache then re-reads the
 * preference and delivers the result, so callers always get their answer through ConfigCallback,
 * sometimes synchronously and sometimes from the network callback.
 */
package com.syvonix.lib.applet.report.event

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.AppletStore
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.PreferenceDelegate

class ReportConfigManager(
    private val application: Application,
    private val finStore: AppletStore
) {
    companion object {
        private const val TAG = "PrivateReportConfig"
        private const val CONFIG_CACHE_KEY = "reportConfigCache"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum cache age accepted by
         * checkReportConfigCache.
         */
        private const val DAY_MILLIS: Long = 24 * 60 * 60 * 1000
        private const val DEFAULT_REPORT_COUNT_THRESHOLD: Int = 100
        /**
         * Stored in milliseconds: 12 h = 43,200,000, which still fits in an Int.
         */
        private const val DEFAULT_REPORT_INTERVAL: Int = 12 * 60 * 60 * 1000
        /**
         * Stored in bytes: 10 × 1024 = 10,240.
         */
        private const val DEFAULT_REPORT_MSG_SIZE_THRESHOLD: Int = 10 * 1024

        private val DEFAULT_REPORT_MSG_TYPES: List<String> = listOf("applet_start")
    }

    private val finStoreConfig: FinStoreConfig by lazy { finStore.getFinStoreConfig() }
    private val deviceManager by lazy { DeviceManager(application) }

    private fun fetchReportConfig(callback: ConfigCallback) {
        val requestStr = gSon.toJson(finStoreConfig)
        CryptoRequestFactory.create()
            .getReportConfig(requestStr, deviceManager.getDeviceInfo())
            .enqueue(object : ApiCallback<ApiResponse<ReportConfig>> {
                override fun onResponse(
                    call: ApiCall<ApiResponse<ReportConfig>>,
                    response: ApiResponseWrapper<ApiResponse<ReportConfig>>
                ) {
                    if (response.isSuccessful()) {
                        // Null data is possible here; updateReportConfigCache then writes nothing,
                        // and loadReportConfigCache returns whatever was stored before, or the
                        // defaults.
                        val apiResponse = response.body() as ApiResponse<ReportConfig>
                        FLog.d(TAG, "getReportConfig success")
                        val reportConfig = apiResponse.data
                        updateReportConfigCache(reportConfig)
                        callback.onResult(loadReportConfigCache())
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val apiError = ApiError.convert(response)
                        val msg = if (!apiError.errorMsg.isNullOrBlank()) apiError.errorMsg else apiError.bodyError
                        FLog.e(TAG, "getReportConfig error : ${Throwable(msg).localizedMessage}")
                        // Defaults pass through updateReportConfigCache, which stamps the current
                        // time, so after a failure no refetch happens for another day.
                        updateReportConfigCache(defaultReportConfig())
                        callback.onResult(loadReportConfigCache())
                    }
                }

                override fun onFailure(call: ApiCall<ApiResponse<ReportConfig>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    FLog.e(TAG, "getReportConfig error : ${t.localizedMessage}")
                    updateReportConfigCache(defaultReportConfig())
                    callback.onResult(loadReportConfigCache())
                }
            })
    }

    fun checkReportConfigCache(callback: ConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d(TAG, "checkReportConfigCache reportConfigCache : $reportConfigCache")
        // For example, a copy cached 23 h ago is reused and one cached 25 h ago triggers a fetch;
        // a cacheTime of -1 is always older than a day.
        reportConfigCache
            ?.takeIf { System.currentTimeMillis() - it.cacheTime <= DAY_MILLIS } // 距离上次更新超过一天则重新获取
            ?.let {
                callback.onResult(it)
            }
            ?: fetchReportConfig(callback)
    }

    /**
     * Converts server units into the cached ones: for example, reportInterval 3600 s becomes
     * 3,600,000 ms and reportMsgSizeThreshold 20 KB becomes 20,480 bytes. Missing fields fall back
     * to the defaults, except reportable, which falls back to false here but to true in
     * defaultReportConfigCache. A null config leaves the preference untouched.
     */
    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FLog.d(TAG, "updateReportConfigCache reportConfig : $reportConfig")
        reportConfig?.let {
            val reportable = it.reportable ?: false
            val reportCountThreshold = it.reportCountThreshold ?: DEFAULT_REPORT_COUNT_THRESHOLD
            val reportInterval = it.reportInterval?.times(1000) ?: DEFAULT_REPORT_INTERVAL
            val reportMsgSizeThreshold = it.reportMsgSizeThreshold?.times(1024) ?: DEFAULT_REPORT_MSG_SIZE_THRESHOLD
            // Null entries are dropped; a null list becomes ["applet_start"].
            val reportMsgTypes = it.reportMsgTypes?.filterNotNull() ?: DEFAULT_REPORT_MSG_TYPES
            val reportConfigCache = ReportConfigCache(
                reportable,
                reportCountThreshold,
                reportInterval,
                reportMsgSizeThreshold,
                reportMsgTypes,
                System.currentTimeMillis()
            )
            val newReportConfigCacheString = reportConfigCache.toJson()
            FLog.d(TAG, "updateReportConfigCache reportConfigCacheString : $newReportConfigCacheString")
            reportConfigCacheString = newReportConfigCacheString
        }
    }

    /**
     * When the stored string does not parse, the defaults are written back with cacheTime -1, so
     * the next checkReportConfigCache treats them as stale and fetches again.
     */
    private fun loadReportConfigCache(): ReportConfigCache {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FLog.d(TAG, "getReportConfigCache reportConfigCache : $reportConfigCache")
        val newReportConfigCache = reportConfigCache ?: defaultReportConfigCache()
        reportConfigCacheString = newReportConfigCache.toJson()
        FLog.d(TAG, "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        return newReportConfigCache
    }

    private fun defaultReportConfigCache(): ReportConfigCache {
        return ReportConfigCache(
            true,
            DEFAULT_REPORT_COUNT_THRESHOLD,
            DEFAULT_REPORT_INTERVAL,
            DEFAULT_REPORT_MSG_SIZE_THRESHOLD,
            DEFAULT_REPORT_MSG_TYPES,
            -1L
        )
    }

    /**
     * Expresses the defaults in server units, seconds and KB (43,200 and 10), so that
     * updateReportConfigCache's ×1000 and ×1024 restore the millisecond and byte defaults.
     */
    private fun defaultReportConfig(): ReportConfig {
        return ReportConfig(
            true,
            DEFAULT_REPORT_COUNT_THRESHOLD,
            DEFAULT_REPORT_INTERVAL / 1000,
            DEFAULT_REPORT_MSG_SIZE_THRESHOLD / 1024,
            DEFAULT_REPORT_MSG_TYPES
        )
    }

    /**
     * Prefixing the key with apiServer gives each server its own cached config. This reads
     * finStore directly rather than through the lazy finStoreConfig, because the initializer runs
     * at construction time.
     */
    private val reportConfigCacheStore: PreferenceDelegate<String> =
        PreferenceDelegate(application, "${finStore.getFinStoreConfig().apiServer}_$CONFIG_CACHE_KEY", "")
    private var reportConfigCacheString by reportConfigCacheStore

    /**
     * Receives the resolved config; it is called once for each checkReportConfigCache call.
     */
    interface ConfigCallback {
        fun onResult(config: ReportConfigCache)
    }
}
