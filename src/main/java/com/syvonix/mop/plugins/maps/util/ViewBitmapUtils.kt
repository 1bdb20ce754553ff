/*
 * Renders a view into a new ARGB bitmap, first laying the view out at its own wanted size if it
 * has no size yet.
 */
package com.syvonix.mop.plugins.maps.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws a view into a bitmap, for marker icons and callouts made of views: a view not yet laid
 * out is measured at its wanted size first; the bitmap is at least 1x1.
 */
object ViewBitmapUtils {

    fun viewToBitmap(view: View): Bitmap {
        if (view.width == 0 || view.height == 0) {
            // UNSPECIFIED with size 0 lets the view choose its full wanted width and height, with
            // no limit from a parent.
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(spec, spec)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        // A view that still measures 0 wide or high gets a 1x1 bitmap, because Bitmap.createBitmap
        // rejects a zero dimension.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}

/** The view drawn into a bitmap, as [ViewBitmapUtils.viewToBitmap]. */
fun View.toBitmap(): Bitmap = ViewBitmapUtils.viewToBitmap(this)
