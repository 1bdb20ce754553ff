/*
 * Runs every scheduled task on one shared single-thread scheduler, so runs never overlap and a
 * slow task delays the others.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs tasks again and again on one background thread of its own.
 */
object PeriodicTaskScheduler {

    private val executor = Executors.newSingleThreadScheduledExecutor()

    /**
     * Runs [task] after [initialDelay] ms, then every [period] ms; it gets the number of the run
     * (0 first) and the time it began. A run that throws is logged and the next runs still come.
     */
    fun schedule(task: (count: Int, timeMillis: Long) -> Unit, initialDelay: Long, period: Long) {
        // Each schedule call has its own counter, so each task numbers its runs from 0.
        var count = 0
        executor.scheduleAtFixedRate({
            // Catching here is needed because scheduleAtFixedRate cancels all later runs once a
            // run throws.
            try {
                task(count++, System.currentTimeMillis())
            } catch (e: Exception) {
                FLog.e("PeriodicTaskScheduler", "periodic task failed", e)
            }
        }, initialDelay, period, TimeUnit.MILLISECONDS)
    }
}
