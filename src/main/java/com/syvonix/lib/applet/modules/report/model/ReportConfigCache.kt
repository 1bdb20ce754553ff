/*
 * Keeps the report settings on the device as JSON through gson and reads them back. Anything
 * unusable comes back as null rather than an exception.
 */
package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The store's report settings as kept on the device: whether to report, how many events make a
 * batch ([reportCountThreshold]), how long at most between reports ([reportInterval], ms), how
 * large a report may be ([reportMsgSizeThreshold], bytes), which event types go ([reportMsgTypes])
 * and when they were fetched ([cacheTime], ms; -1 for the defaults).
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gSon.toJson(this)

    companion object {
        /** The settings kept as [json]; null when there are none or they can't be read. */
        fun fromJson(json: String?): ReportConfigCache? = try {
            // A blank string gives null without parsing. Gson can leave a non-null Kotlin property
            // null when its key is missing, because it does not go through the Kotlin constructor,
            // so a record without reportMsgTypes is rejected here.
            if (json.isNullOrBlank()) null else gSon.fromJson(json, ReportConfigCache::class.java)?.takeIf { it.reportMsgTypes != null }
        } catch (e: Exception) {
            // Malformed JSON or a mismatched type throws inside gson and ends here as null.
            null
        }
    }
}
