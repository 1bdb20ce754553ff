/*
 * Hides the soft keyboard for the activity's focused view and clears that view's focus before the
 * activity moves back; with nothing focused it returns at once.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Readies [activity] to leave the screen: the soft keyboard it shows is closed first.
 */
fun prepareMoveTaskToBack(activity: Activity) {
    val view = activity.currentFocus ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
    view.clearFocus()
}
