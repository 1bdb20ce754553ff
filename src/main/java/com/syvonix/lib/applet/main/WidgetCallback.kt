/*
 * Dialog listener that clears the page's dialog message before running the callback, whichever
 * button was clicked.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.widget.dialog.WidgetListener

internal class WidgetCallback(
    private val page: PageView,
    private val callback: () -> Unit
) : WidgetListener {

    override fun onButtonClick(buttonStr: String?, isPositive: Boolean) {
        page.clearDialogMessage()
        callback()
    }

}
