/*
 * Extension helpers for an Activity that measure the usable screen area, switch window system UI
 * flags and display-cutout mode, and ask for storage or media permissions according to the API
 * level. Screen size comes from the laid-out root or content view and falls back to display
 * metrics when nothing has been measured. The float variants return the configured floating-window
 * size instead when float mode is on. setSystemUiFlags holds the masked write that
 * addSystemUiFlags and clearSystemUiFlags both use. The permission helpers turn the API level into
 * a permission list and pass it to checkPermissions with the caller's callbacks.
 */
@file:JvmName("ActivityKt")

package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.checkPermissions

/**
 * On FinAppHomeActivity the R.id.root view is tried first, then the content view; other activities
 * use the content view only. A missing view or a height of 0 falls back to
 * displayMetrics.heightPixels, so before the first layout pass, when measuredHeight is 0, the full
 * display height is returned.
 */
internal fun Activity.appScreenHeight(): Int {
    return ((if (this is FinAppHomeActivity) findViewById<View>(R.id.root)?.measuredHeight ?: findViewById<View>(
                    android.R.id.content)?.measuredHeight
            else findViewById<View>(android.R.id.content)?.measuredHeight) ?: 0)
            .takeIf { it != 0 } ?: resources.displayMetrics.heightPixels
}

/**
 * Same lookup order and zero fallback as appScreenHeight, using measured widths and
 * displayMetrics.widthPixels.
 */
internal fun Activity.appScreenWidth(): Int {
    return ((if (this is FinAppHomeActivity) findViewById<View>(R.id.root)?.measuredWidth ?: findViewById<View>(
                    android.R.id.content)?.measuredWidth
            else findViewById<View>(android.R.id.content)?.measuredWidth) ?: 0)
            .takeIf { it != 0 } ?: resources.displayMetrics.widthPixels
}

internal fun Activity.floatAppScreenHeight(): Int {
    val floatWindowConfig = FinAppEnv.finAppConfig.uiConfig?.floatWindowConfig
    // The configured height is used only when floatWindowConfig exists and floatMode is true;
    // otherwise the measured app height is returned.
    return if (floatWindowConfig != null && floatWindowConfig.floatMode) floatWindowConfig.height else appScreenHeight()
}

internal fun Activity.floatAppScreenWidth(): Int {
    val floatWindowConfig = FinAppEnv.finAppConfig.uiConfig?.floatWindowConfig
    return if (floatWindowConfig != null && floatWindowConfig.floatMode) floatWindowConfig.width else appScreenWidth()
}

internal fun Activity.setWindowBackgroundTransparent() {
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window.decorView.background = null
}

internal fun Activity.setStatusBarTransparent(systemUiFlagsOn: Int?, systemUiFlagsOff: Int?) {
    window?.setStatusBarTransparent(systemUiFlagsOn, systemUiFlagsOff)
}

internal fun Activity.fullScreenOnBySystemUiFlags(set: Int? = null, clear: Int? = null, withStatusBar: Boolean = false) {
    window?.fullScreenOnBySystemUiFlags(set, clear, withStatusBar)
}

/**
 * Replaces the system UI visibility bits selected by [mask] with the matching bits of [flags].
 */
@Suppress("DEPRECATION")
internal fun Activity.setSystemUiFlags(flags: Int, mask: Int) {
    val decorView = window?.decorView ?: return
    // Bits inside mask come from flags and bits outside it are kept; e.g. flags 0x4, mask 0x6,
    // current 0x3 gives 0x4 or 0x1 = 0x5.
    decorView.systemUiVisibility = (flags and mask) or (decorView.systemUiVisibility and mask.inv())
}

internal fun Activity.addSystemUiFlags(flags: Int) {
    // Using flags as its own mask sets exactly those bits and leaves the rest unchanged.
    setSystemUiFlags(flags, flags)
}

internal fun Activity.clearSystemUiFlags(flags: Int) {
    // Writing 0 under the mask clears exactly the given bits.
    setSystemUiFlags(0, flags)
}

internal fun Activity.enableDisplayCutout() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return
    }
    window?.run {
        attributes?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // Assigning attributes back goes through Window.setAttributes, which applies the changed
        // cutout mode; changing the returned params object alone does not.
        attributes = attributes
    }
}

@Suppress("DEPRECATION")
internal fun Activity.hideStatusBar() {
    // Replaces the whole visibility value, so any other flags set earlier are dropped, unlike
    // addSystemUiFlags.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

@Suppress("DEPRECATION")
internal fun Activity.showStatusBar() {
    // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag, not only the fullscreen
    // one.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

@Suppress("DEPRECATION")
internal fun Activity.isFullScreenOn(): Boolean {
    // True only when all bits of flag are set in flags.
    fun hasFlag(flags: Int, flag: Int): Boolean = flags and flag == flag

    // Fullscreen counts if either the window flag or the decor view flag is set; with no window
    // the result is false.
    return window?.let {
        hasFlag(it.attributes.flags, WindowManager.LayoutParams.FLAG_FULLSCREEN) ||
                hasFlag(it.decorView.systemUiVisibility, View.SYSTEM_UI_FLAG_FULLSCREEN)
    } ?: false
}

internal fun Activity.withWriteStoragePermissionsCompat(
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisabledRequest: () -> Unit) {
    // WRITE_EXTERNAL_STORAGE is checked at runtime only on API 23 to 29; on any other level
    // onGranted runs at once without asking.
    if (Build.VERSION.SDK_INT in 23..29) {
        checkPermissions(
            *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            onGranted = onGranted,
            onDenied = onDenied,
            onDisabledRequest = onDisabledRequest)
    } else {
        onGranted()
    }
}

internal fun Activity.withReadMediaPermission(
    readMedia: Int,
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisabledRequest: () -> Unit) {

    val permissions = when {

        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            // readMedia is a bit mask where 0x01 means audio, 0x02 images and 0x04 video; e.g. 6
            // asks for images and video only.
            val readMediaAudio = readMedia and 0x01 == 0x01
            val readMediaImages = readMedia and 0x02 == 0x02
            val readMediaVideo = readMedia and 0x04 == 0x04

            val ret = ArrayList<String>()
            if (readMediaAudio) {
                ret.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
            if (readMediaImages) {
                ret.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
            if (readMediaVideo) {
                ret.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
            ret.toTypedArray()
        }
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    checkPermissions(
        *permissions,
        onGranted = onGranted,
        onDenied = onDenied,
        onDisabledRequest = onDisabledRequest)
}
