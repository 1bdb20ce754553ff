package com.syvonix.lib.applet.rest.model

/**
 * The store server's data-report settings for this device: whether to report, the batch size, the
 * longest time between reports (s), the largest report (KB) and the event types to report; a
 * setting the server leaves out is null.
 */
data class ReportConfig(
    val reportable: Boolean? = null,
    val reportCountThreshold: Int? = null,
    val reportInterval: Int? = null,
    val reportMsgSizeThreshold: Int? = null,
    val reportMsgTypes: List<String?>? = null
)
