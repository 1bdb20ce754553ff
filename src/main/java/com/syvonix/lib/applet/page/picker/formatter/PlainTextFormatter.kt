/*
 * Formats linkage wheel items by showing their stored text unchanged, with no padding or unit
 * localization.
 */
package com.syvonix.lib.applet.page.picker.formatter

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.page.picker.model.LinkageItem

class PlainTextFormatter : TextFormatter<LinkageItem>() {

    override fun formatText(item: LinkageItem): Any? {
        return item.text
    }
}
