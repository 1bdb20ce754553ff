package com.syvonix.lib.applet.model

/**
 * A page's native input (showKeyboard) or text area (insertTextArea) as the page makes it: its id,
 * input [type] ("text", "number", "digit", "idcard"), place and look, value, placeholder, length
 * limit, confirm key, focus and cursor, the [data] sent back with each value, and the bar shown
 * above the keyboard ([keyboardAccessory]).
 */
data class ShowParams(
    val inputId: Long = 0,
    val type: String = "text",
    val password: Boolean = false,
    val focus: Boolean = false,
    val disabled: Boolean = false,
    val adjustPosition: Boolean = true,
    val confirmType: String = "done",
    val confirmHold: Boolean = false,
    val holdKeyboard: Boolean = false,
    val style: Style = Style(),
    val maxLength: Int = 140,
    val placeholder: String = "",
    val placeholderStyle: PlaceholderStyle? = null,
    val defaultValue: String = "",
    val cursor: Int? = null,
    val selectionStart: Int? = null,
    val selectionEnd: Int? = null,
    val data: String? = null,
    val keyboardAccessory: KeyboardAccessoryParams? = null
)
