package com.syvonix.lib.applet.model

/**
 * The bar an input of a page shows above the keyboard while it has focus (its keyboard-accessory):
 * the input's id ([id]), whether it is hidden, its [style].
 */
data class KeyboardAccessoryParams(
    val id: Long = 0,
    val hide: Boolean = false,
    val style: KeyboardAccessoryStyle? = null
)
