/*
 * Formats linkage wheel items with PickerTextUtils.toDisplayText, the same conversion
 * DateTimePickerDialog applies to its preselected values.
 */
package com.syvonix.lib.applet.page.picker.formatter

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.page.picker.model.LinkageItem
import com.syvonix.lib.applet.page.picker.util.PickerTextUtils

class PaddedTextFormatter : TextFormatter<LinkageItem>() {

    override fun formatText(item: LinkageItem): Any? {
        return PickerTextUtils.toDisplayText(item.text)
    }
}
