package com.syvonix.lib.applet.sdk.model

/**
 * One performance record of an applet (a launch, a page load, a traced event).
 */
data class Performance(
    var entryType: String? = null,
    var name: String? = null,
    var startTime: Long = 0,
    var duration: Long = 0,
    var timestamp: Long = 0
)
