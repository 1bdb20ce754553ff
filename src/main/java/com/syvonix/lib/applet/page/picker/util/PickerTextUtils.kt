/*
 * Pads only text whose leading run of digits is one digit long; "12时" and "abc" stay unchanged.
 */
package com.syvonix.lib.applet.page.picker.util

/** The text a picker's wheel shows for an item's text. */
object PickerTextUtils {

    /** A leading single digit is padded to two ("9时" shows "09时", "5" shows "05"); other text is kept. */
    fun toDisplayText(text: String): String {
        val digits = text.takeWhile { it.isDigit() }
        return if (digits.length == 1) "0$text" else text
    }
}
