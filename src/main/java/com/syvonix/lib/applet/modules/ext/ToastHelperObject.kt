/*
 * Static entry points for Java that forward to the toast and longToast extensions, each in a text
 * form and a string-resource form.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

/**
 * Short and long toasts for Java and Kotlin callers; each shows the toast at once (call it on the
 * main thread, as Context.toastOnUiThread does).
 */
object ToastHelper {

    /**
     * Overloads are chosen by argument type: a CharSequence is shown as text, and an Int is read
     * as a string resource id.
     */
    @JvmStatic
    fun showToast(context: Context, message: CharSequence) {
        context.toast(message)
    }

    @JvmStatic
    fun showToast(context: Context, resId: Int) {
        context.toast(resId)
    }

    @JvmStatic
    fun showLongToast(context: Context, message: CharSequence) {
        context.longToast(message)
    }

    @JvmStatic
    fun showLongToast(context: Context, resId: Int) {
        context.longToast(resId)
    }
}
