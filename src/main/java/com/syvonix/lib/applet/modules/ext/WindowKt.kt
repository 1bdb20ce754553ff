/*
 * Sets the status bar and full-screen state through the deprecated system UI visibility flags.
 * Both public functions build a flag set and pass it through statusBarIconFlags, which only adds
 * or clears the light-status-bar bit, so the icon shade follows the given colors.
 * setStatusBarTransparent leaves full screen but keeps content under a transparent bar, while
 * fullScreenOnBySystemUiFlags hides the navigation bar and, by default, the status bar.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.graphics.ColorUtils

/**
 * Adds or clears the dark-icon flag of the status bar: dark icons go with a dark [foregroundColor]
 * (the bar's text), or, with no foreground given, with a light [backgroundColor]; with neither the
 * flag is left as it is in [flags].
 */
@Suppress("DEPRECATION")
private fun statusBarIconFlags(flags: Int, foregroundColor: Int?, backgroundColor: Int?): Int {
    // The light-status-bar flag exists from API 23 on, so older versions get the flags back
    // untouched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return flags
    }
    val darkIcons = when {
        // Luminance runs from 0 to 1. A foreground under 0.5, such as black text, asks for dark
        // icons; failing that, a background of 0.5 or more, such as white, does. The foreground
        // wins when both are given.
        foregroundColor != null -> ColorUtils.calculateLuminance(foregroundColor) < 0.5
        backgroundColor != null -> ColorUtils.calculateLuminance(backgroundColor) >= 0.5
        else -> return flags
    }
    return if (darkIcons) {
        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        // Clears only this one bit and keeps the rest of the built flags.
        flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

/**
 * Leaves full screen and lays the content out under a transparent status bar; the colors pick the
 * shade of the bar's icons.
 */
@Suppress("DEPRECATION")
fun Window.setStatusBarTransparent(foregroundColor: Int?, backgroundColor: Int?) {
    // Translucent status would add a scrim and full-screen would hide the bar, so both are
    // cleared. The system-bar-backgrounds flag lets statusBarColor take effect.
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_FULLSCREEN)
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    statusBarColor = Color.TRANSPARENT
    val fullScreenFlags = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    // Keeps the decor view's other current flags but strips the hiding ones. The two layout flags
    // put content under the status bar.
    val flags = (decorView.systemUiVisibility and fullScreenFlags.inv()) or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    decorView.systemUiVisibility = statusBarIconFlags(flags, foregroundColor, backgroundColor)
}

/**
 * Full screen through system UI flags: the navigation bar hides (sticky immersive), and so does the
 * status bar unless [withStatusBar], which keeps it, transparent, over the content.
 */
@Suppress("DEPRECATION")
fun Window.fullScreenOnBySystemUiFlags(foregroundColor: Int?, backgroundColor: Int?, withStatusBar: Boolean = false) {
    // Starts from a fresh set, so any other flag the decor view had is dropped when this is
    // assigned.
    var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    if (withStatusBar) {
        // The bar is only made transparent when it stays visible; otherwise
        // SYSTEM_UI_FLAG_FULLSCREEN hides it.
        statusBarColor = Color.TRANSPARENT
    } else {
        flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
    decorView.systemUiVisibility = statusBarIconFlags(flags, foregroundColor, backgroundColor)
}
