/*
 * Lets a listener paint over the children on the same canvas, once per draw.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Canvas
import android.widget.FrameLayout

/** A frame layout that tells its [onDrawListener] each time it draws its children. */
open class OnDrawListenLayout(context: Context) : FrameLayout(context) {

    /** Told of each draw, with the canvas drawn on. */
    interface OnDrawListener {
        fun onDraw(canvas: Canvas)
    }

    var onDrawListener: OnDrawListener? = null

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so what the listener draws lands on top of them.
        super.dispatchDraw(canvas)
        onDrawListener?.onDraw(canvas)
    }
}
