/*
 * Turns a finished swipe into the hosting activity's back press, and does nothing when the
 * layout's context is not an Activity.
 */
package com.syvonix.lib.applet.ui.swipeback

import android.app.Activity

/** What a back swipe on a [SwipeBackLayout] does: the screen's back (the page goes back). */
class SwipeBackHelper(private val layout: SwipeBackLayout) {

    /** The layout was swiped back. */
    fun onSwipeBack() {
        @Suppress("DEPRECATION")
        (layout.context as? Activity)?.onBackPressed()
    }
}
