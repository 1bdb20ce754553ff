/*
 * Draws twelve rounded spokes around the centre, each shaded between two colors by its distance
 * from a moving step. startAnimation drives the step from 0 to 11 once a second and redraws on
 * each change. stopAnimation ends the animation and is also called when the view is detached.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

/** The spinning "chrysanthemum" of the pull-down header: twelve petals, shaded from one color to another. */
class ChrysanthemumView(context: Context) : View(context) {

    private var startColor = 0x1a888888
    private var endColor = 0xcc888888.toInt()
    private var step = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var animator: ValueAnimator? = null

    /** The faintest petal's color and the strongest's. */
    fun setColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        invalidate()
    }

    /** Starts turning (one turn a second). */
    fun startAnimation() {
        // Starting again while the animation runs keeps the running animator.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofInt(0, PETALS - 1).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                step = it.animatedValue as Int
                invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        // Petal geometry scales with the smaller side. A size of 48 gives a 4-pixel stroke running
        // from 12 to 22 pixels out, and the round cap reaches 24, the view's edge.
        paint.strokeWidth = size / 12f
        val cx = width / 2f
        val cy = height / 2f
        for (i in 0 until PETALS) {
            // The petal at the current step gets fraction 0 (startColor) and the petal just before
            // it gets 1 (endColor). At step 3, petal 3 is 0, petal 4 is 1/11 and petal 2 is 11/11.
            val fraction = ((i + PETALS - step) % PETALS) / (PETALS - 1f)
            paint.color = blend(startColor, endColor, fraction)
            canvas.save()
            canvas.rotate(i * 360f / PETALS, cx, cy)
            canvas.drawLine(cx, cy - size / 4f, cx, cy - size / 2f + paint.strokeWidth / 2, paint)
            canvas.restore()
        }
    }

    private fun blend(from: Int, to: Int, fraction: Float): Int {
        // Each ARGB byte is interpolated on its own: alphas of 0x1a and 0xcc at fraction 0.5 give
        // 26 + 178 × 0.5 = 115.
        fun channel(shift: Int) = (((from ushr shift) and 0xff) + (((to ushr shift) and 0xff) - ((from ushr shift) and 0xff)) * fraction).toInt() shl shift
        return channel(24) or channel(16) or channel(8) or channel(0)
    }

    private companion object {
        const val PETALS = 12
    }
}
