/*
 * Logs an error when traceEventEnd finds no applet process to run in.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.modules.log.FLog

internal object TraceEventEndNoProcessLogger : () -> Unit {
    override fun invoke() {
        FLog.e("MainPerformance", "traceEventEnd no process")
    }
}
