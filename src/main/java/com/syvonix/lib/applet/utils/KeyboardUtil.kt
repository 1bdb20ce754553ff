/*
 * Shows and hides the soft keyboard through the input method service. The Context extension
 * unwraps wrapper contexts to their Activity and then hides the keyboard from the focused view.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** The soft keyboard of a screen. */
object KeyboardUtil {

    /** Hides the keyboard from [view], or from the screen's focused view when null. */
    @JvmStatic
    fun hideSoftInput(activity: Activity, view: View?) {
        // Falls back from the given view to the focused view, then to the decor view, since any
        // view of the window carries the token needed. With none of them it does nothing.
        val target = view ?: activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(target.windowToken, 0)
    }

    /** Focuses [view] and shows the keyboard for it. */
    @JvmStatic
    fun showSoftInput(view: View) {
        // Focus is requested first, because the input method shows only for a focused view.
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}

/** Hides the keyboard of the screen this context belongs to (from its focused view). */
fun Context.hideSoftInput() {
    var context: Context? = this
    // Unwraps ContextWrapper layers until an Activity or a plain context is reached; an
    // application context yields no Activity, so nothing is hidden.
    while (context is android.content.ContextWrapper && context !is Activity) context = context.baseContext
    (context as? Activity)?.let { KeyboardUtil.hideSoftInput(it, null) }
}
