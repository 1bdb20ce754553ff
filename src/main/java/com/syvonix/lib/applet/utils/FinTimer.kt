/*
 * Repeats a callback on the main looper with at most one pending Runnable. start replaces any
 * earlier run, each tick reposts itself after the listener returns, and stop removes the pending
 * tick.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/** Runs a listener on the main thread every interval, a given number of times (or until stopped). */
class FinTimer {

    /** Run on each tick. */
    interface OnRepeatListener {
        fun onRepeatListener()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    /** Ticks [listener] every [interval] ms, [count] times (a negative count: until [stop]); a running timer is stopped first. */
    fun start(interval: Long, count: Int, listener: OnRepeatListener) {
        stop()
        var left = count
        tick = object : Runnable {
            override fun run() {
                listener.onRepeatListener()
                // Ends this run if the listener called stop or start, so a replaced tick never
                // reposts.
                if (tick !== this) return
                // A count of 3 runs the listener three times; 0 or below never ends by itself.
                if (left > 0 && --left == 0) {
                    tick = null
                    return
                }
                handler.postDelayed(this, interval)
            }
        }.also { handler.postDelayed(it, interval) }
    }

    fun stop() {
        tick?.let { handler.removeCallbacks(it) }
        tick = null
    }
}
