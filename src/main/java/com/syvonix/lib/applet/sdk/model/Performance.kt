package com.syvonix.lib.applet.sdk.model

/**
 * One performance record of an applet (a launch, a page load, a traced event). A trace's end is
 * paired with its start by entryType, name and [tag]; [startTime] is the [timestamp] unless the
 * applet gave its own.
 */
data class Performance(
    var entryType: String? = null,
    var name: String? = null,
    var tag: String? = null,
    var timestamp: Long = 0,
    var startTime: Long? = timestamp,
    var duration: Long = 0,
    var packageName: String? = null,
    var packageSize: Long? = null,
    var referrerPageId: String? = null,
    var referrerPath: String? = null,
    var lazyLoadTime: Double? = null
)
