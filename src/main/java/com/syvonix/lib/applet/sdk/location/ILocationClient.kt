/*
 * Lifecycle contract of a location source, implemented by AbstractLocationClient.
 */
package com.syvonix.lib.applet.sdk.location

/**
 * A source of positions (the device's own location or a map SDK's) that reports to a
 * [LocationCallback]: started, paused while its screen is in the background unless it may go on
 * there ([allowBackground]), resumed, and destroyed once it is no longer used.
 */
interface ILocationClient {

    /** Whether positions go on coming while the applet's screen is in the background. */
    val allowBackground: Boolean

    /** Whether the client has started and is neither paused nor destroyed. */
    val isStarted: Boolean

    /**
     * Begins asking for positions; results and failures come through the client's
     * LocationCallback.
     */
    fun startLocation()

    fun pause()

    /** Starts a paused client again; true when it did. */
    fun resume(): Boolean

    fun destroy()
}
