/*
 * A mutable tree node whose builders fill its children after construction.
 */
package com.syvonix.lib.applet.page.picker.model

/** One item of a linked picker's wheel: its [text] and the items the next wheel shows while it is selected. */
class LinkageItem(val text: String) {

    val children: MutableList<LinkageItem> = ArrayList()
}
