/*
 * Extends MaxLengthEditText with the state a page's editor tracks: the id set when parameters are
 * applied, the custom-keyboard switch, and two per-session markers. The markers are set separately
 * and cleared together by resetKeyboardState. When the manager's mode is embedded and a callback
 * is set, draw ignores the canvas it is given and draws onto the widget's locked canvas instead.
 */
package com.syvonix.lib.applet.page.input

import android.graphics.Canvas
import android.view.MotionEvent
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.components.input.edit.MaxLengthEditText

/**
 * The native edit text of a page's input or text area ([type]), laid over the page: it carries
 * the page's [inputId] (set when the editor's parameters are applied, which initializes it), whether
 * it types on the screen's ID-card keyboard ([customKeyboard]) and the state of one focus session
 * (focus marked, keyboard show sent). [timestamp] orders a page's editors; [isMainPage] tells
 * whether the page is the screen's first.
 */
internal class TextEditorEditText(
    val pageCore: PageView2,
    val timestamp: Long,
    val type: EditType,
    val isMainPage: Boolean
) : MaxLengthEditText(pageCore.activity) {

    /** A single-line input or a multi-line text area. */
    enum class EditType { INPUT, TEXTAREA }

    /** The page's id of this input; -1 until the editor's parameters are applied. */
    var inputId: Long = -1

    /** Typed on the screen's ID-card keyboard instead of the system one. */
    var customKeyboard = false

    /**
     * Set once per focus session, and only resetKeyboardState clears it.
     */
    private var focusMarked = false
    /**
     * Set once per focus session, and only resetKeyboardState clears it.
     */
    private var keyboardShowSent = false

    /** Draws into a same-layer widget's surface (through [callback]) instead of over the page. */
    val isEmbedded: Boolean get() = pageCore.textEditorManager.editText.isEmbedded

    /** The same-layer widget showing this edit text; it lends the canvas to draw on. */
    var callback: Callback? = null

    /** Lends the edit text a canvas of the widget's surface ([onLockCanvas] gets null while there is none). */
    interface Callback {
        fun lockCanvas(onLockCanvas: (Canvas?) -> Unit)
    }

    /** A touch on the widget showing this edit text. */
    fun handleTouch(event: MotionEvent): Boolean = onTouchEvent(event)

    override fun draw(canvas: Canvas?) {
        val callback = callback
        // Both conditions are needed; in embedded mode without a callback, the view falls back to
        // drawing on its own canvas.
        if (isEmbedded && callback != null) {
            // The view draws only if the widget lends a canvas, and a null canvas skips that
            // frame.
            callback.lockCanvas { it?.let { c -> super.draw(c) } }
        } else if (canvas != null) {
            super.draw(canvas)
        }
    }

    /**
     * True once inputId holds anything other than -1.
     */
    fun isInitialized(): Boolean = inputId != -1L

    fun isCustomKeyboard(): Boolean = customKeyboard

    fun markFocused() {
        focusMarked = true
    }

    fun isFocusMarked(): Boolean = focusMarked

    fun markKeyboardShowSent() {
        keyboardShowSent = true
    }

    fun isKeyboardShowSent(): Boolean = keyboardShowSent

    /** Ends the focus session: neither focus nor a keyboard show is marked any more. */
    fun resetKeyboardState() {
        focusMarked = false
        keyboardShowSent = false
    }
}
