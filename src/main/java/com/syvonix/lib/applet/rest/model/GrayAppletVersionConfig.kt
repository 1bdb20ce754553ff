package com.syvonix.lib.applet.rest.model

/**
 * One field the store server matches against an applet's gray-release rules (device model,
 * system version, network type, or a value the host supplies).
 */
data class GrayAppletVersionConfig(
    val fieldName: String,
    val fieldValue: Any?
)
