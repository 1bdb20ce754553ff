/*
 * Installs a click listener that drops repeated taps.
 */
package com.syvonix.lib.applet.modules.ext

import android.os.SystemClock
import android.view.View

/** Runs [action] on a click, ignoring clicks that come within [intervalMillis] of the last one taken. */
fun View.singleClick(intervalMillis: Long, action: () -> Unit) {
    // Each call keeps its own timestamp in the listener's closure, and 0 means no tap yet. Dropped
    // taps don't restart the window: with 500 ms, taps at 1000, 1300 and 1600 run at 1000 and
    // 1600.
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= intervalMillis) {
            last = now
            action()
        }
    }
}
