package com.syvonix.lib.applet.utils

import android.graphics.Color

/** Color helpers. */
object ColorUtil {

    /** True when the color's luminance is above the middle, so dark content reads well on it. */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return luminance >= 128
    }
}
