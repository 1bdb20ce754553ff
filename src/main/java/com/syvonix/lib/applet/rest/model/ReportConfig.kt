package com.syvonix.lib.applet.rest.model

/**
 * The store server's data-report settings for this device.
 */
data class ReportConfig(val enable: Boolean = false)
