/*
 * A single-method callback, usable as a Kotlin lambda, that receives each batch of new performance
 * records as one list.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Told of an applet's new performance records (see IAppletPerformanceManager.addPerformanceListener).
 */
fun interface PerformanceListener {
    fun onPerformanceEvents(performances: List<Performance>)
}
