package com.syvonix.lib.applet.model

/**
 * A change to a page's native input or text area ([inputId]'s; updateKeyboard, updateTextArea):
 * only the fields given are applied.
 */
data class UpdateParams(
    val inputId: Long = 0,
    val adjustPosition: Boolean? = null,
    val placeholder: String? = null,
    val placeholderStyle: PlaceholderStyle? = null,
    val holdKeyboard: Boolean? = null,
    val confirmHold: Boolean? = null,
    val confirmType: String? = null,
    val style: Style? = null,
    val value: String? = null,
    val cursor: Int? = null,
    val selectionStart: Int? = null,
    val selectionEnd: Int? = null,
    val data: String? = null,
    val maxLength: Int? = null,
    val disabled: Boolean? = null,
    val focus: Boolean? = null,
    val keyboardAccessory: KeyboardAccessoryParams? = null
)
