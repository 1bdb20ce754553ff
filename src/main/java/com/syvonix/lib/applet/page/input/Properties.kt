/*
 * Plain mutable state with defaults of -1, false or null; nothing here checks the values, and the
 * confirm bar reads confirmHold to decide whether to blur.
 */
package com.syvonix.lib.applet.page.input

import com.syvonix.lib.applet.model.PlaceholderStyle

/**
 * What an editor keeps of its page's parameters between shows: cursor and selection (-1: unset),
 * whether confirm and blur keep the keyboard, the placeholder and the page's [data].
 */
internal class Properties {
    var cursor: Int = -1
    var selectionStart: Int = -1
    var selectionEnd: Int = -1
    var confirmHold: Boolean = false
    var holdKeyboard: Boolean = false
    var placeholder: String? = null
    var placeholderStyle: PlaceholderStyle? = null
    var data: String? = null
}
