/*
 * Collapses bursts of keyboard heights from an OrientationSource into one call to onKeyboardShown
 * or onKeyboardHidden, made on the main thread 50 ms after the last differing height. attach and
 * detach register it with a source, and subclasses override the two hooks.
 */
package com.syvonix.lib.applet.utils.orientation

import com.syvonix.lib.applet.page.ScrollListener
import com.syvonix.lib.applet.utils.MainThreadHandler

internal open class OrientationDebouncer : ScrollListener {

    private var provider: OrientationSource? = null

    private var scheduled = false

    private var pendingHeight = 0

    private val applyRunnable = object : Runnable {
        override fun run() {
            // A negative height calls neither hook.
            if (pendingHeight > 0) {
                onKeyboardShown(pendingHeight)
            } else if (pendingHeight == 0) {
                onKeyboardHidden(pendingHeight)
            }
            scheduled = false
        }
    }

    fun detach() {
        provider?.removeObserver(this)
        provider = null
    }

    fun attach(provider: OrientationSource) {
        this.provider = provider
        provider.addObserver(this)
    }

    override fun onScrollWithFlag(height: Int, type: Int, fromKeyboard: Boolean) {
        // Repeating the pending height neither reschedules the call nor extends the delay.
        if (pendingHeight == height) {
            return
        }
        if (scheduled) {
            // Cancelling first keeps only the latest height, so 600 followed by 0 within 50 ms
            // ends in a single onKeyboardHidden.
            MainThreadHandler.get().removeCallbacks(applyRunnable)
        }
        MainThreadHandler.get()
            .postDelayed(applyRunnable, if (height > 0) 50L else 50L)
        scheduled = true
        pendingHeight = height
    }

    open fun onKeyboardShown(height: Int) {}

    open fun onKeyboardHidden(height: Int) {}

}
