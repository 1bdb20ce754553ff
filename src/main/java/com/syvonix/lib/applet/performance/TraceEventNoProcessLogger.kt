/*
 * Logs an error when addPerformance finds no applet process to forward to.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.modules.log.FLog

internal object TraceEventNoProcessLogger : () -> Unit {
    override fun invoke() {
        FLog.e("MainPerformance", "traceEvent no process")
    }
}
