package com.syvonix.lib.applet.widget

import android.app.AlertDialog
import android.content.Context
import android.view.View

/**
 * A confirm dialog of the applet's screen: a message with a positive button (its [WidgetListener]
 * told) and a negative one.
 */
class ConfirmDialog(context: Context) {

    /** Told that the positive button was pressed. */
    interface WidgetListener {
        fun onClick(title: String?, isVerScreenSwitch: Boolean)
    }

    private val builder = AlertDialog.Builder(context)
    private var dialog: AlertDialog? = null
    private var cancelable = true
    private var dismissListener: android.content.DialogInterface.OnDismissListener? = null

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun setMessage(message: String?) {
        builder.setMessage(message)
    }

    fun setPositiveButton(textId: Int, listener: WidgetListener?) {
        builder.setPositiveButton(textId) { _, _ -> listener?.onClick(builder.context.getString(textId), false) }
    }

    fun setNegativeButton(textId: Int, listener: View.OnClickListener?) {
        builder.setNegativeButton(textId) { _, _ -> listener?.onClick(null) }
    }

    fun setOnDismissListener(listener: android.content.DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    fun show() {
        dialog = builder.setCancelable(cancelable).setOnDismissListener(dismissListener).show()
    }

    fun isShowing(): Boolean = dialog?.isShowing == true
}
