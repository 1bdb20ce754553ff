package com.syvonix.lib.applet.db.entity

/**
 * One recorded event as it waits to be reported to the store server [apiUrl]: its [type] (for
 * example "applet_start" or "page_show"), the applet it is of, when it happened ([timestamp]) and
 * the event itself as JSON ([content], the form the report sends).
 */
data class ReportEvent(
    val id: String,
    val type: String,
    val appletId: String,
    val apiUrl: String,
    val timestamp: Long,
    val content: String
)
