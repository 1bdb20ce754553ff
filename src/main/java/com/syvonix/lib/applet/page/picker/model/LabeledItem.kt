package com.syvonix.lib.applet.page.picker.model

/**
 * An item of a multi-column picker's first column, shown by its [label]; [children] are the second
 * column's items while it is selected, each holding the third column's.
 */
class LabeledItem(val label: String, val children: List<LabeledSubItem>) {

    /** An item of the second column. */
    class LabeledSubItem(val label: String, val children: List<LabeledLeafItem>) {

        /** An item of the third column. */
        class LabeledLeafItem(val label: String)
    }
}
