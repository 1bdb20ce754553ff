/*
 * Lays out its views once in init. setContent decides which of the text view and the input is
 * shown and records that mode. When pressed, the confirm button dismisses the dialog, then reads
 * the input and that mode for its listener.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * The applet's modal dialog: a title, a content (plain text, or an input holding it when editable)
 * and a cancel and a confirm button; either button closes it. The confirm button's
 * [OnConfirmListener] gets the input's text and whether the content was editable.
 */
class ModalDialog(context: Context) : Dialog(context) {

    /** Told that the confirm button was pressed. */
    interface OnConfirmListener {
        fun onConfirm(inputContent: String?, confirm: Boolean)
    }

    private val titleView = TextView(context).apply { visibility = View.GONE }
    private val contentView = TextView(context)
    private val inputView = EditText(context).apply { visibility = View.GONE }
    /**
     * Both buttons start visible; hideCancelButton is the only way here to hide one.
     */
    private val cancelButton = Button(context)
    private val confirmButton = Button(context)
    /**
     * Set by each setContent call; false until then.
     */
    private var editable = false

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(contentView)
            addView(inputView)
            addView(LinearLayout(context).apply {
                addView(cancelButton)
                addView(confirmButton)
            })
        })
    }

    fun setTitleText(title: String?) {
        titleView.text = title
        // A null or empty title hides the title row.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** The content; when [editable] it is the input's text, with [placeholder] as its hint. */
    fun setContent(content: String?, editable: Boolean, placeholder: String?) {
        this.editable = editable
        if (editable) {
            inputView.setText(content)
            inputView.hint = placeholder
            inputView.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        } else {
            contentView.text = content
        }
    }

    /**
     * The color string goes to ColorUtil.parseRGBA, and its result becomes the button's text
     * color.
     */
    fun setCancelColor(color: String?) {
        cancelButton.setTextColor(ColorUtil.parseRGBA(color))
    }

    fun setConfirmColor(color: String?) {
        confirmButton.setTextColor(ColorUtil.parseRGBA(color))
    }

    fun setCancelButton(text: String?, listener: View.OnClickListener?) {
        cancelButton.text = text
        cancelButton.visibility = View.VISIBLE
        // Dismisses before telling the listener, which gets the clicked view.
        cancelButton.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
    }

    fun hideCancelButton() {
        cancelButton.visibility = View.GONE
    }

    /**
     * Unlike the cancel button, this one is not made visible here, since it starts visible.
     */
    fun setConfirmButton(text: String?, listener: OnConfirmListener?) {
        confirmButton.text = text
        confirmButton.setOnClickListener {
            dismiss()
            // The text passed is the input's text in either mode; when the content was not
            // editable, it is whatever the input held, which is empty if setContent never filled
            // it.
            listener?.onConfirm(inputView.text.toString(), editable)
        }
    }
}
