/*
 * Watches touches that start within edgeSize of the left edge and claims the gesture from its
 * children once the finger has moved right by more than half that distance. While the gesture is
 * claimed, the content view's translationX follows the finger. On release the content snaps back,
 * and if the drag passed a third of the width the back action runs. The state between events is
 * downX and dragging, and both are reset on every ACTION_DOWN.
 */
package com.syvonix.lib.applet.ui.swipeback

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A screen part that goes back when swiped from its left edge: its content follows the finger,
 * and a swipe past a third of its width is a back ([SwipeBackHelper]s told), unless the intercept
 * callback takes it first.
 */
open class SwipeBackLayout(context: Context) : FrameLayout(context) {

    /** Takes a back swipe before it goes back (e.g. to close something shown over the page). */
    interface SwipeBackInterceptCallback {
        fun onIntercept()

        fun shouldIntercept(): Boolean
    }

    private var contentView: View? = null
    private val helpers = mutableListOf<SwipeBackHelper>()
    private var interceptCallback: SwipeBackInterceptCallback? = null
    private var enableGesture = true
    private var downX = 0f
    private var dragging = false
    /**
     * 20dp in pixels: at density 3 it is 60px, so a touch must start within 60px of the left edge
     * and move right by more than 30px to start a drag.
     */
    private val edgeSize = (20 * resources.displayMetrics.density).toInt()

    /** [view] becomes the content (the child that moves with the swipe). */
    fun setContentView(view: View) {
        contentView = view
    }

    fun addSwipeHelper(helper: SwipeBackHelper) {
        // Duplicates are ignored, so each helper runs once per swipe.
        if (helper !in helpers) helpers.add(helper)
    }

    fun removeSwipeHelper(helper: SwipeBackHelper?) {
        helpers.remove(helper)
    }

    fun setSwipeBackInterceptCallback(callback: SwipeBackInterceptCallback?) {
        interceptCallback = callback
    }

    fun setEnableGesture(enable: Boolean) {
        enableGesture = enable
    }

    /** Whether a swipe may go back now. */
    open fun isSwipeBackEnabled(): Boolean = enableGesture

    /** Puts the content back in its place (a swipe left half-done). */
    fun resetSwipeState() {
        dragging = false
        contentView?.translationX = 0f
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            dragging = false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE && downX <= edgeSize && isSwipeBackEnabled()) {
            // Only a rightward move counts; once this is true, onInterceptTouchEvent returns true
            // and the rest of the gesture goes to onTouchEvent.
            dragging = ev.x - downX > edgeSize / 2
        }
        // Until dragging is set, events go on to the children as usual.
        return dragging || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches that reach this layout without a claimed drag are handled as for a plain
        // FrameLayout.
        if (!dragging) return super.onTouchEvent(event)
        // Clamped, so moving back past the start point leaves the content at 0 instead of shifting
        // it left.
        val dx = (event.x - downX).coerceAtLeast(0f)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> contentView?.translationX = dx
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancel never goes back; with width 1080, the release must land more than 360px
                // to the right of the down point.
                val back = event.actionMasked == MotionEvent.ACTION_UP && abs(dx) > width / 3f
                // Reset runs first, so the content is back in place before any back handler runs.
                resetSwipeState()
                if (back) onSwipeBack()
            }
        }
        return true
    }

    private fun onSwipeBack() {
        val callback = interceptCallback
        // An intercepting callback consumes the swipe entirely, and no helper is told.
        if (callback != null && callback.shouldIntercept()) {
            callback.onIntercept()
            return
        }
        // Iterates over a copy, so a helper can remove itself during its callback without a
        // ConcurrentModificationException.
        helpers.toList().forEach { it.onSwipeBack() }
    }
}
