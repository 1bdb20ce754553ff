package com.syvonix.lib.applet.modules.ext

import android.content.Context

/** [dp] density-independent pixels as pixels on [context]'s screen. */
internal fun dip(context: Context, dp: Float): Int = context.dip(dp)
