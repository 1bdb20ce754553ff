/*
 * A FrameLayout that hides the soft keyboard when a touch moves vertically away from where it went
 * down. It does this without stopping the usual FrameLayout touch handling.
 */
package com.syvonix.lib.applet.page.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.hideSoftInput
import kotlin.math.abs

internal class TouchDismissLayout : FrameLayout {

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var touchStartY: Float? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> touchStartY = event.y
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                val start = touchStartY
                // Checked on every move, up and cancel: more than 10 pixels of vertical travel
                // from the recorded down point hides the keyboard, possibly many times per
                // gesture.
                if (start != null && abs(event.y - start) > 10) {
                    context.hideSoftInput()
                }
            }
        }

        // The base result is returned, so whether the layout consumes the gesture is decided by
        // FrameLayout.
        return super.onTouchEvent(event)
    }
}
