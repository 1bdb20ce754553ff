/*
 * Converts dp to pixels by the display density. Every whole-pixel overload goes through the Float
 * dp2px, so they all round the same way.
 */
package com.syvonix.mop.plugins.maps.util.display

import android.content.Context
import android.view.View

/**
 * dp to pixels for the map plug-in's sizes, by the screen density: whole pixels (dp2px, dip2px,
 * dpToPx, toPx of a whole dp) or, for a fractional dp, the exact pixels (toPx).
 */
object DensityUtils {

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at density
     * 2.75 is 27.5, which becomes 28.
     */
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun dp2px(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())

    fun dip2px(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())

    fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)

    fun dpToPx(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())

    fun dpToPx(view: View, dp: Float): Int = dp2px(view.context, dp)

    fun dpToPx(view: View, dp: Int): Int = dp2px(view.context, dp.toFloat())

    fun toPx(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())

    /**
     * Not rounded: 10f dp at density 2.75 gives 27.5f, while toPx(context, 10) with an Int gives
     * 28.
     */
    fun toPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
