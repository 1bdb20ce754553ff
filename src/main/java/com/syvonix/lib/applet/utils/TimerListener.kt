/*
 * Callback pair for a repeating timer, each call carrying the timer's number.
 */
package com.syvonix.lib.applet.utils

/** Told of a repeating timer's ticks ([onRepeat]) and of its end ([onEnd]), with the timer's number. */
interface TimerListener {
    fun onRepeat(timer: Int)

    fun onEnd(timer: Int)
}
