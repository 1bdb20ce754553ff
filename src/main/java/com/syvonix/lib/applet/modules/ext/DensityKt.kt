/*
 * Converts between pixels, dp and sp using the display density and scaled density of the context's
 * resources; the View variants just use the view's context.
 */
@file:JvmName("DensityKt")

package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

internal fun Context.px2sp(px: Int): Float {
    return px.toFloat() / resources.displayMetrics.scaledDensity
}

internal fun View.px2sp(px: Int): Float {
    return context.px2sp(px)
}

internal fun Context.dip(dp: Float): Int {
    val scale = resources.displayMetrics.density
    // toInt truncates toward zero, so 1.5 dp at density 2.625 gives 3.94 and returns 3.
    return (dp * scale).toInt()
}

internal fun View.dip(dp: Float): Int = context.dip(dp)

internal fun Context.dip(dp: Int): Int {
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

internal fun View.dip(dp: Int): Int = context.dip(dp)

internal fun Context.px2dip(px: Int): Float {
    return px.toFloat() / resources.displayMetrics.density
}
