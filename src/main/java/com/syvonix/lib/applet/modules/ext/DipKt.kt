package com.syvonix.lib.applet.modules.ext

import android.content.Context

/** [dp] density-independent pixels as pixels on [context]'s screen. */
internal fun dip(context: Context, dp: Float): Int = context.dip(dp)

/** A size the page hands over ("50", "50px", "50.5") as a number of dp; 0 for none or one that doesn't parse. */
internal fun parseSize(size: String?): Float = size?.trim()?.removeSuffix("px")?.trim()?.toFloatOrNull() ?: 0f

/** This many dp as pixels on [context]'s screen. */
internal fun Int.dpToPx(context: Context): Int = context.dip(this)
