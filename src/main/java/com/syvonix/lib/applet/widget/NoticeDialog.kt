/*
 * Wraps an AlertDialog.Builder. The setters called before prepare fill the builder or this
 * object's fields, and prepare creates the dialog. setConfirmButton and show then act on that
 * dialog and do nothing if prepare has not run yet.
 */
package com.syvonix.lib.applet.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox

/**
 * A notice of the applet's screen: a title, a message with an optional switch under it, and a
 * confirm button that tells its [WidgetListener] the message and whether the switch is on. Set the
 * texts, [prepare] it, then set the button and [show] it.
 */
class NoticeDialog(private val context: Context) {

    /** Told that the confirm button was pressed. */
    interface WidgetListener {
        fun onConfirm(content: String?, isOpen: Boolean)
    }

    private val builder = AlertDialog.Builder(context)
    private var dialog: AlertDialog? = null
    /**
     * Both flags are read only in prepare.
     */
    private var cancelable = true
    private var canceledOnTouchOutside = true
    private var message: String? = null
    /**
     * Null when no switch is shown, so the listener then gets false.
     */
    private var switch: CheckBox? = null

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        canceledOnTouchOutside = cancel
    }

    fun setTitleText(title: String?) {
        builder.setTitle(title)
    }

    /** The message; with [showSwitch] a switch labelled [switchText] stands under it. */
    fun setMessageText(message: String?, showSwitch: Boolean, switchText: String) {
        this.message = message
        builder.setMessage(message)
        switch = if (showSwitch) CheckBox(context).apply { text = switchText } else null
        builder.setView(switch)
    }

    /** Makes the dialog from what was set. */
    fun prepare() {
        // Texts and the view set after this no longer reach the created dialog.
        dialog = builder.setCancelable(cancelable).create().apply {
            setCanceledOnTouchOutside(canceledOnTouchOutside)
        }
    }

    fun setConfirmButton(text: String, listener: WidgetListener?) {
        // The listener sees the message last set and the switch state at the moment of the press.
        dialog?.setButton(DialogInterface.BUTTON_POSITIVE, text) { _, _ ->
            listener?.onConfirm(message, switch?.isChecked == true)
        }
    }

    fun show() {
        dialog?.show()
    }
}
