/*
 * Maps any picker item to its next column's children by type; unknown types and leaf items have
 * none.
 */
package com.syvonix.lib.applet.page.picker.provider

import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.page.picker.model.LabeledItem
import com.syvonix.lib.applet.page.picker.model.LinkageItem

/** The next wheel's items of a picker's item: a [LinkageItem]'s or a labeled item's children. */
class LinkageDataProvider : LinkagePickerView.DataProvider<Any> {

    /**
     * LabeledLeafItem falls to else, which ends the chain at the third column.
     */
    override fun children(parent: Any): List<Any> = when (parent) {
        is LinkageItem -> parent.children
        is LabeledItem -> parent.children
        is LabeledItem.LabeledSubItem -> parent.children
        else -> emptyList()
    }
}
