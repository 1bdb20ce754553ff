/*
 * Builds the bar once, with a confirm button aligned to the end, and keeps it hidden until show.
 * show places the bar by its bottom margin above the keyboard. The button acts on whichever editor
 * the page's text editor manager holds as focused.
 */
package com.syvonix.lib.applet.page.input

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.PageView2

/**
 * The bar a page shows above the keyboard for a focused text area that has no keyboard accessory:
 * its button confirms the text area's value and, unless confirmHold, blurs it.
 */
internal class TextAreaConfirmBarManager(private val pageCore: PageView2) {

    /**
     * The bar is created here but not added to any parent, so its layout params come from whoever
     * adds it.
     */
    val bar = FrameLayout(pageCore.activity).apply {
        setBackgroundColor(Color.parseColor("#F7F7F7"))
        visibility = View.GONE
        addView(Button(context).apply {
            setText(R.string.fin_picker_confirm)
            setOnClickListener { confirm() }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END))
    }

    /** Shows the bar right above a keyboard [keyboardHeight] pixels tall. */
    fun show(keyboardHeight: Int) {
        (bar.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Only FrameLayout params can be moved, so with other params or none the bar shows
            // wherever it already is.
            it.bottomMargin = keyboardHeight
            // The params are assigned back so the layout picks up the new margin.
            bar.layoutParams = it
        }
        bar.visibility = View.VISIBLE
    }

    fun hide() {
        bar.visibility = View.GONE
    }

    /** The bar's height in pixels while shown; null when hidden. */
    fun getConfirmBarHeight(): Int? = if (bar.visibility == View.VISIBLE) bar.height else null

    private fun confirm() {
        // With no focused editor, a press does nothing.
        val editor = pageCore.textEditorManager.focusedEditor ?: return
        editor.confirmInput()
        // The editor is blurred unless confirmHold is set, the same rule the input's action key
        // follows.
        if (!editor.properties.confirmHold) editor.editText.clearFocus()
    }
}
