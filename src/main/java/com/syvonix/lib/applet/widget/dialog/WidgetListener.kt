/*
 * Gets the pressed button's text and whether it was positive.
 */
package com.syvonix.lib.applet.widget.dialog

/**
 * Told which button of an applet's dialog was pressed.
 */
interface WidgetListener {

    fun onButtonClick(buttonStr: String?, isPositive: Boolean)
}
