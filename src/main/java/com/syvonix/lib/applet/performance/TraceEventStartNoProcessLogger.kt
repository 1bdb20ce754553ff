/*
 * Logs an error when traceEventStart finds no applet process to run in.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.modules.log.FLog

internal object TraceEventStartNoProcessLogger : () -> Unit {
    override fun invoke() {
        FLog.e("MainPerformance", "traceEventStart no process")
    }
}
