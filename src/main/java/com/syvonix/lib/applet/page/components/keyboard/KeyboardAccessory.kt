/*
 * Lets the page place or hide an accessory bar over the keyboard without knowing the bar's view.
 */
package com.syvonix.lib.applet.page.components.keyboard

/** A bar shown above the keyboard: placed [bottomMargin] pixels up from the page's bottom, or hidden. */
internal interface KeyboardAccessory {

    fun updateBottomMargin(bottomMargin: Int)

    fun hide()
}
