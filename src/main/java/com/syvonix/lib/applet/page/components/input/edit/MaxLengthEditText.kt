/*
 * Enforces the limit by replacing the view's input filters with one filter each time maxLength is
 * set. The filter works out the room left after the range being replaced. It then passes the
 * input, truncates it, or rejects it, and reports to the listener in the last two cases.
 */
package com.syvonix.lib.applet.page.components.input.edit

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.widget.EditText

/**
 * An edit text that keeps its text within [maxLength] characters (0 or less: no limit) and tells
 * its [MaxLengthListener] each time an input is cut off or refused at the limit.
 */
open class MaxLengthEditText(context: Context) : EditText(context) {

    /** Told when typed or pasted text no longer fits: the text offered and how much of it was kept. */
    interface MaxLengthListener {
        fun onMaxLength(text: CharSequence, count: Int)
    }

    private var maxLengthListener: MaxLengthListener? = null

    var maxLength: Int = -1
        set(value) {
            field = value
            // Every filter the view had is replaced, and a value of 0 or less clears them all.
            filters = if (value > 0) arrayOf(LimitFilter(value)) else arrayOf()
        }

    fun setMaxLengthListener(listener: MaxLengthListener?) {
        maxLengthListener = listener
    }

    private inner class LimitFilter(private val max: Int) : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            // The room left is max minus what stays of dest. For example, with max 10 and an
            // 8-character dest that has 2 characters selected for replacement, keep is 10 - (8 -
            // 2) = 4.
            val keep = max - (dest.length - (dend - dstart))
            return when {
                // Returning null tells the framework to accept the input unchanged.
                keep >= end - start -> null
                // Returning an empty string drops the whole input, and the listener hears that
                // none of it was kept.
                keep <= 0 -> "".also { maxLengthListener?.onMaxLength(source.subSequence(start, end), 0) }
                else -> source.subSequence(start, start + keep).also { maxLengthListener?.onMaxLength(source.subSequence(start, end), keep) }
            }
        }
    }
}
