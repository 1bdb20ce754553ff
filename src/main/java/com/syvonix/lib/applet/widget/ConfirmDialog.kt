/*
 * Builds its layout once in init, stacked vertically: title, content, then a row with the negative
 * button left of the positive one. The title and both buttons start hidden and each setter shows
 * its view, while the content view is always shown, empty until set.
 */
package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A confirm dialog of the applet's screen: a title, a message (its content) with a positive button
 * (its [WidgetListener] told) and a negative one; either button closes it.
 */
class ConfirmDialog(context: Context) : Dialog(context) {

    /** Told that the positive button was pressed. */
    interface WidgetListener {
        fun onClick(title: String?, isVerScreenSwitch: Boolean)
    }

    /**
     * Hidden until setTitle(Int) runs; setTitle(CharSequence) is not overridden here and does not
     * reach this view.
     */
    private val titleView = TextView(context).apply { visibility = View.GONE }
    private val contentView = TextView(context)
    private val positiveButton = Button(context).apply { visibility = View.GONE }
    private val negativeButton = Button(context).apply { visibility = View.GONE }

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(contentView)
            addView(LinearLayout(context).apply {
                addView(negativeButton)
                addView(positiveButton)
            })
        })
    }

    override fun setTitle(titleId: Int) {
        titleView.setText(titleId)
        titleView.visibility = View.VISIBLE
    }

    fun setContent(content: String?) {
        contentView.text = content
    }

    fun setMessage(message: String?) = setContent(message)

    fun setContentMaxLines(maxLines: Int) {
        contentView.maxLines = maxLines
    }

    /**
     * Calling it again replaces both the text and the listener.
     */
    fun setPositiveButton(textId: Int, listener: WidgetListener?) {
        positiveButton.setText(textId)
        positiveButton.visibility = View.VISIBLE
        // The dialog is dismissed before the listener runs; the listener gets this button's text
        // resolved from textId, and always false as its second argument.
        positiveButton.setOnClickListener {
            dismiss()
            listener?.onClick(context.getString(textId), false)
        }
    }

    fun setNegativeButton(textId: Int, listener: View.OnClickListener?) {
        negativeButton.setText(textId)
        negativeButton.visibility = View.VISIBLE
        // Also dismisses first, then passes the clicked button view on.
        negativeButton.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
    }
}
