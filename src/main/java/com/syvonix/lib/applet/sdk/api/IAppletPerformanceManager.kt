package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Collects an applet's performance records and traced events.
 */
interface IAppletPerformanceManager {

    fun addPerformance(performance: Performance)

    fun getPerformanceList(): List<Performance>?

    fun traceEventStart(performance: Performance)

    fun traceEventEnd(performance: Performance)
}
