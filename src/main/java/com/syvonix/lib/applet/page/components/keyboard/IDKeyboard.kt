/*
 * Builds a fixed four-row keypad in its constructor, where each button edits whichever edit text
 * was set last. show and hide only change visibility and leave the target's focus alone.
 */
package com.syvonix.lib.applet.page.components.keyboard

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.syvonix.lib.applet.modules.ext.dip

/**
 * The keyboard the screen shows for an ID-card input ("idcard" type): digits, X and delete, typed
 * into the edit text set with [setEditText]; hidden until [show].
 */
class IDKeyboard(context: Context) : LinearLayout(context) {

    /**
     * This is null until setEditText is called, so keys pressed before then do nothing.
     */
    private var editText: EditText? = null

    /** The keyboard's height in pixels (four rows of keys). */
    val keyboardHeight: Int = context.dip(ROW_HEIGHT_DP * 4)

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.parseColor("#D1D5DB"))
        visibility = View.GONE
        // The rows are listed top to bottom, and each key gets an equal share of its row's width
        // (width 0, weight 1).
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("X", "0", DELETE)).forEach { row ->
            val line = LinearLayout(context).apply { orientation = HORIZONTAL }
            row.forEach { key ->
                line.addView(Button(context).apply {
                    text = key
                    gravity = Gravity.CENTER
                    setOnClickListener { press(key) }
                }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
            // Each row is ROW_HEIGHT_DP tall, so the four rows fill exactly keyboardHeight.
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, context.dip(ROW_HEIGHT_DP)))
        }
    }

    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun press(key: String) {
        val target = editText ?: return
        val text = target.text
        // Selection positions are -1 when the edit text has none, and clamping them to 0 makes
        // such a press act at the start.
        val start = target.selectionStart.coerceAtLeast(0)
        val end = target.selectionEnd.coerceAtLeast(0)
        if (key == DELETE) {
            // With a selection, delete removes it (its ends may come in either order); without
            // one, it removes the character before the cursor, and at position 0 it does nothing.
            if (start != end) text.delete(minOf(start, end), maxOf(start, end))
            else if (start > 0) text.delete(start - 1, start)
        } else {
            // When start equals end this inserts at the cursor. For example, a selection of 2..4
            // on "12345" with "X" typed gives "12X5".
            text.replace(minOf(start, end), maxOf(start, end), key)
        }
    }

    private companion object {
        const val ROW_HEIGHT_DP = 54
        const val DELETE = "⌫"
    }
}
