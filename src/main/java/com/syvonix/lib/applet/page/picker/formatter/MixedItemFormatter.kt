/*
 * Formats wheel items of any type: each of the three LabeledItem levels shows its label, and any
 * other object is shown as an empty string.
 */
package com.syvonix.lib.applet.page.picker.formatter

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.page.picker.model.LabeledItem

class MixedItemFormatter : TextFormatter<Any>() {

    override fun formatText(item: Any): Any? {
        return when (item) {
            is LabeledItem -> item.label
            is LabeledItem.LabeledSubItem -> item.label
            is LabeledItem.LabeledSubItem.LabeledLeafItem -> item.label
            else -> ""
        }
    }
}
