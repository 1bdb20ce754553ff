/*
 * Specializes InputEditor through its hooks: top gravity, the multi-line text flag and isTextArea
 * true. Its onInit sets no action-key listener, so the enter key adds a line instead of
 * confirming.
 */
package com.syvonix.lib.applet.page.input

import android.text.InputType
import android.view.Gravity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageView2

/**
 * A page's multi-line native text area (insertTextArea): the enter key breaks lines, the page's
 * confirm bar above the keyboard confirms; its text starts at the top.
 */
internal class TextAreaEditor(
    activity: FinAppHomeActivity,
    pageCore: PageView2,
    textEditorsLayout: TextEditorsLayout,
    timestamp: Long,
    isMainPage: Boolean
) : InputEditor(activity, pageCore, textEditorsLayout, timestamp, isMainPage, TextEditorEditText.EditType.TEXTAREA) {

    override fun onInit() {
        // This skips InputEditor's editor-action listener on purpose.
        setupEditText()
    }

    override val verticalGravity: Int = Gravity.TOP

    override fun textFlags(): Int = InputType.TYPE_TEXT_FLAG_MULTI_LINE

    override fun isTextArea(): Boolean = true
}
