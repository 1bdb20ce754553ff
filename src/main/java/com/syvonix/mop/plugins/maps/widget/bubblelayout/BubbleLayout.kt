/*
 * Paints a bubble behind a frame's children: one path joining the rounded box and the arrow
 * triangle, filled and then stroked if it has a border. Each setter changes a paint or the
 * geometry and invalidates, so the next draw uses it. The arrow height also becomes the bottom
 * padding, which keeps the content above the arrow.
 */
package com.syvonix.mop.plugins.maps.widget.bubblelayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame drawn as a speech bubble: a rounded box (fill, border, corner radius) with a triangle
 * arrow centred under it pointing down; the content sits inside the box.
 */
class BubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Opaque white until setBubbleColor. The stroke paint starts at width 0, so no border is drawn
     * until setStrokeWidth gives one.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFFFFFFFF.toInt() }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var cornersRadius = 0f
    private var arrowWidth = 0f
    private var arrowHeight = 0f

    init {
        // A FrameLayout skips onDraw by default; without this line the bubble is never painted.
        setWillNotDraw(false)
    }

    fun setBubbleColor(color: Int) {
        fill.color = color
        invalidate()
    }

    fun setStrokeColor(color: Int) {
        stroke.color = color
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        stroke.strokeWidth = width
        invalidate()
    }

    fun setCornersRadius(radius: Float) {
        cornersRadius = radius
        invalidate()
    }

    fun getArrowWidth(): Float = arrowWidth

    fun setArrowWidth(width: Float) {
        arrowWidth = width
        invalidate()
    }

    /** The arrow's height below the box; the bottom padding makes room for it. */
    fun setArrowHeight(height: Float) {
        arrowHeight = height
        // Replaces any earlier bottom padding with the arrow height, truncated: 10.7 gives 10 px.
        setPadding(paddingLeft, paddingTop, paddingRight, height.toInt())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val half = stroke.strokeWidth / 2
        // The box is inset by half the stroke, so a border centred on the path stays inside the
        // view. Example: a 100x60 view with stroke 2 and arrow height 10 gives the box (1, 1, 99,
        // 49).
        val box = RectF(half, half, width - half, height - arrowHeight - half)
        val path = Path()
        path.addRoundRect(box, cornersRadius, cornersRadius, Path.Direction.CW)
        if (arrowWidth > 0 && arrowHeight > 0) {
            val arrow = Path()
            // With arrow width 20 in that example, the triangle runs from (40, 49) to (50, 59) to
            // (60, 49), centred on the view.
            arrow.moveTo(width / 2f - arrowWidth / 2, box.bottom)
            arrow.lineTo(width / 2f, height - half)
            arrow.lineTo(width / 2f + arrowWidth / 2, box.bottom)
            arrow.close()
            // The union makes one outline, so the border runs around the arrow and not across its
            // base.
            path.op(arrow, Path.Op.UNION)
        }
        canvas.drawPath(path, fill)
        // Paint treats width 0 as a hairline, so this check keeps a zero width from drawing any
        // border.
        if (stroke.strokeWidth > 0) canvas.drawPath(path, stroke)
        // Children are drawn after onDraw, so they sit on top of the bubble.
        super.onDraw(canvas)
    }
}
