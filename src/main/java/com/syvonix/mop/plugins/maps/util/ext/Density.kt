/*
 * Context extensions for dp to pixels; each hands off to DensityUtils.dp2px, so they round exactly
 * as it does.
 */
package com.syvonix.mop.plugins.maps.util.ext

import android.content.Context
import com.syvonix.mop.plugins.maps.util.display.DensityUtils

/** dp to whole pixels on a context, as [DensityUtils] does. */
fun Context.dip2Px(dp: Float): Int = DensityUtils.dp2px(this, dp)

/**
 * The Int forms widen dp to Float first: 3 dp at density 1.5 gives 4.5 + 0.5, truncated to 5.
 */
fun Context.dip2Px(dp: Int): Int = DensityUtils.dp2px(this, dp)

fun Context.dp2px(dp: Int): Int = DensityUtils.dp2px(this, dp)

fun Context.dpToPx(dp: Float): Int = DensityUtils.dp2px(this, dp)

fun Context.dpToPx(dp: Int): Int = DensityUtils.dp2px(this, dp)
