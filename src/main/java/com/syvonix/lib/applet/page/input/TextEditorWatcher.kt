/*
 * Only afterTextChanged forwards anything, and only after resume has been called, so the owner
 * must resume the watcher before user typing reaches the page and pause it around its own text
 * updates.
 */
package com.syvonix.lib.applet.page.input

import android.text.Editable
import android.text.TextWatcher

/**
 * Sends each change of an editor's text to the page ([TextEditor.sendKeyboardValue]) while
 * resumed; paused (as it starts) it sends nothing, so values set by the page are not echoed.
 */
internal class TextEditorWatcher(private val editor: TextEditor) : TextWatcher {

    private var paused = true

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // A null Editable goes out as an empty string.
        if (!paused) editor.sendKeyboardValue(s?.toString().orEmpty(), false)
    }
}
