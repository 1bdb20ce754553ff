package com.syvonix.lib.applet.page.picker.formatter

import com.syvonix.lib.applet.externallib.wheel.c.a
import com.syvonix.lib.applet.page.picker.model.LinkageItem

/**
 * Shows the item's text exactly as stored.
 */
class PlainTextFormatter : a<LinkageItem>() {

    override fun b(item: LinkageItem): Any? {
        return item.text
    }
}
