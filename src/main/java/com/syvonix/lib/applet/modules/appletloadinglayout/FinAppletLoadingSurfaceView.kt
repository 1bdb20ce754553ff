/*
 * Draws a loading indicator on a transparent surface: a fixed rounded-square outline with a dot
 * bitmap that slides along it, one lap every 1200 ms, eased by a fast-out-slow-in curve. The init
 * block builds the paint, path, PathMeasure and bitmap once. Surface callbacks and visibility
 * changes start and stop a draw loop. startAnimation sets the volatile animating flag and runs a
 * background loop that updates progress and calls drawFrame. stopAnimation posts a Runnable to the
 * UI thread that clears the flag and wipes the surface, and a later startAnimation cancels that
 * Runnable if it is still pending.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.isNotTrue
import com.syvonix.lib.applet.modules.ext.runAsync

import kotlin.math.min

class FinAppletLoadingSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    private val paint: Paint
    /**
     * Preferred size of 84dp, used by measureWidth and measureHeight; these private fields, not
     * View's laid-out size, are what this.width and height refer to in this class.
     */
    private val width: Int
    private val height: Int
    private val path: Path
    private val pathMeasure: PathMeasure
    private val pathLength: Float
    /**
     * Reused buffers that getPosTan fills on every frame; only position, the x and y of the dot,
     * is read when drawing.
     */
    private val position: FloatArray
    private val tangent: FloatArray
    private val dotBitmap: Bitmap

    private var holder: SurfaceHolder? = null

    private val interpolator by lazy {
        FastOutSlowInInterpolator()
    }

    /**
     * Volatile because the background loop reads it while the UI-thread stop Runnable and
     * drawFrame write it.
     */
    @Volatile
    private var animating = false
    /**
     * Eased fraction of the lap, from 0 to 1; the loop writes it and drawFrame reads it.
     */
    private var progress = 0f
    private var stopRunnable: Runnable? = null

    init {
        // Combined with the TRANSLUCENT format, this puts the surface above the window, and
        // anything not drawn stays see-through.
        setZOrderOnTop(true)
        holder = getHolder()?.apply {
            setFormat(PixelFormat.TRANSLUCENT)
            addCallback(this@FinAppletLoadingSurfaceView)
        }

        // With density 2: stroke 2px, half 1, arrowWidth 14, padding 20, size 168. The path then
        // starts at (35, 21) and the top edge runs to x = 168 - 20 - 1 - 14 = 133. Half the stroke
        // is inset so the line stays inside the padding.
        val strokeWidth = context.dip(1f).toFloat()
        val halfStrokeWidth = strokeWidth / 2
        val arrowWidth = context.dip(7f)
        paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.style = Paint.Style.STROKE
            it.strokeWidth = strokeWidth
            it.color = ContextCompat.getColor(context, R.color.color_ebeced)
        }

        width = context.dip(84f)
        height = context.dip(84f)
        val padding = context.dip(10f)
        // Rounded square outline along which the dot travels
        path = Path().apply {
            moveTo(
                padding.toFloat() + halfStrokeWidth + arrowWidth,
                padding.toFloat() + halfStrokeWidth
            )
            lineTo(
                width.toFloat() - padding.toFloat() - halfStrokeWidth - arrowWidth,
                padding.toFloat() + halfStrokeWidth
            )
            // Each quadTo rounds one corner, with its control point at that corner; arrowWidth
            // sets how far from the corner the curve begins.
            quadTo(
                width.toFloat() - padding.toFloat(),
                0.toFloat() + padding.toFloat(),
                width.toFloat() - padding.toFloat() - halfStrokeWidth,
                padding.toFloat() + halfStrokeWidth + arrowWidth
            )
            lineTo(
                width.toFloat() - padding.toFloat() - halfStrokeWidth,
                height.toFloat() - padding.toFloat() - halfStrokeWidth - arrowWidth
            )
            quadTo(
                width.toFloat() - padding.toFloat() - halfStrokeWidth,
                height.toFloat() - padding.toFloat() - halfStrokeWidth,
                width.toFloat() - padding.toFloat() - halfStrokeWidth - arrowWidth,
                height.toFloat() - padding.toFloat() - halfStrokeWidth
            )
            lineTo(
                padding.toFloat() + halfStrokeWidth + arrowWidth,
                height.toFloat() - padding.toFloat() - halfStrokeWidth
            )
            quadTo(
                padding.toFloat() + halfStrokeWidth,
                height.toFloat() - padding.toFloat() - halfStrokeWidth,
                padding.toFloat() + halfStrokeWidth,
                height.toFloat() - padding.toFloat() - halfStrokeWidth - arrowWidth
            )
            lineTo(
                padding.toFloat() + halfStrokeWidth,
                padding.toFloat() + halfStrokeWidth + arrowWidth
            )
            quadTo(
                padding.toFloat() + halfStrokeWidth,
                padding.toFloat() + halfStrokeWidth,
                padding.toFloat() + halfStrokeWidth + arrowWidth,
                padding.toFloat() + halfStrokeWidth
            )
        }
        pathMeasure = PathMeasure()
        // The last quadTo ends at the moveTo point, so a lap is continuous without forcing the
        // path closed; pathLength is the whole perimeter.
        pathMeasure.setPath(path, false)
        pathLength = pathMeasure.length

        position = FloatArray(2)
        tangent = FloatArray(2)

        dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_applet_ic_applet_loading_dot)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopAnimation()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Starts only when the view is shown.
        if (!isShown) {
            return
        }
        startAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = measureWidth(widthMeasureSpec)
        val h = measureHeight(heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only GONE stops the loop here; INVISIBLE leaves it running.
        if (visibility == View.GONE) {
            stopAnimation()
        }
    }

    private fun drawFrame() {
        val surfaceValid = holder?.surface?.isValid
        // A null or false validity both count as invalid; clearing animating here ends the
        // background loop.
        if (surfaceValid.isNotTrue()) {
            animating = false
            return
        }
        val canvas = try {
            // If lockCanvas returns null, this frame is skipped while the loop keeps running.
            holder?.lockCanvas() ?: return
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            return
        }
        // The translucent surface keeps the previous frame, so it is wiped with CLEAR before
        // redrawing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawPath(path, paint)
        // For example, a pathLength of 400 and a progress of 0.5 put the dot 200px along the path.
        val distance = pathLength * progress
        pathMeasure.getPosTan(distance, position, tangent)
        // Subtracting half the bitmap size centres the dot on the path point.
        val bitmapX = position[0] - dotBitmap.width / 2
        val bitmapY = position[1] - dotBitmap.height / 2
        canvas.drawBitmap(dotBitmap, bitmapX, bitmapY, paint)
        try {
            holder?.unlockCanvasAndPost(canvas)
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    private fun startAnimation() {
        // Cancels a stop that is still pending and resets the flag, so the check below lets a loop
        // start.
        if (stopRunnable != null) {
            removeCallbacks(stopRunnable)
            stopRunnable = null
            animating = false
        }
        if (animating) {
            return
        }

        animating = true
        // Draws frames on a background thread until animating is cleared
        runAsync {
            // For example, 600 ms elapsed gives a raw value of 0.5 before easing. From 1200 ms on,
            // the value is clamped to 1 for one frame and the timer restarts, which begins the
            // next lap.
            var startMillis = System.currentTimeMillis()
            while (animating) {
                val duration = System.currentTimeMillis() - startMillis
                progress = (duration.toFloat() / 1200)
                if (progress >= 1) {
                    progress = 1f
                    startMillis = System.currentTimeMillis()
                }
                // Easing is applied to the raw time fraction, so the dot speeds up and slows down
                // within each lap.
                progress = interpolator.getInterpolation(progress)
                drawFrame()
            }
        }
    }

    private fun stopAnimation() {
        // Nothing to do if a stop is already queued or no loop is running.
        if (stopRunnable != null) {
            return
        }
        if (!animating) {
            return
        }
        // Runs on the UI thread via post. Once the flag is cleared, the loop exits at its next
        // check, and clearFrame leaves an empty surface.
        stopRunnable = Runnable {
            animating = false
            clearFrame()
            stopRunnable = null
        }
        post(stopRunnable)
    }

    /**
     * Uses the same lock, clear and post steps as drawFrame, but draws nothing, and it leaves the
     * animating flag untouched.
     */
    private fun clearFrame() {
        val surfaceValid = holder?.surface?.isValid
        if (surfaceValid.isNotTrue()) {
            return
        }
        val canvas = try {
            holder?.lockCanvas() ?: return
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            return
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            holder?.unlockCanvasAndPost(canvas)
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    /**
     * EXACTLY keeps the given size, AT_MOST takes the smaller of 84dp and the bound, and
     * UNSPECIFIED uses 84dp. For example, AT_MOST 100 at density 2 gives min(168, 100) = 100.
     */
    private fun measureWidth(measureSpec: Int): Int {
        val measureMode = MeasureSpec.getMode(measureSpec)
        var measureSize = MeasureSpec.getSize(measureSpec)
        if (measureMode != MeasureSpec.EXACTLY) {
            measureSize = if (measureMode == MeasureSpec.AT_MOST) {
                min(this.width, measureSize)
            } else {
                this.width
            }
        }
        return measureSize
    }

    /**
     * Follows the same rules as measureWidth, using the preferred height.
     */
    private fun measureHeight(measureSpec: Int): Int {
        val measureMode = MeasureSpec.getMode(measureSpec)
        var measureSize = MeasureSpec.getSize(measureSpec)
        if (measureMode != MeasureSpec.EXACTLY) {
            measureSize = if (measureMode == MeasureSpec.AT_MOST) {
                min(height, measureSize)
            } else {
                height
            }
        }
        return measureSize
    }
}
