/*
 * Collects performance records for an applet and notifies listeners registered for their entry
 * types; traced events are marked with a start call and a matching end call.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.performance.PerformanceListener
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Collects an applet's performance records and traced events.
 */
interface IAppletPerformanceManager {

    fun addPerformance(performance: Performance)

    /**
     * The synchronous form may return null; the callback form reads from the applet's process.
     */
    fun getPerformanceList(): List<Performance>?

    /** The records so far, where they are kept (in the applet's process). */
    fun getPerformanceList(callback: FinCallback<List<Performance>?>)

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)

    /** [performanceListener] is told of each record whose entryType is in [entryTypes]. */
    fun addPerformanceListener(entryTypes: List<String>, performanceListener: PerformanceListener)

    fun removePerformanceListener(performanceListener: PerformanceListener)
}
