package com.syvonix.lib.applet.page.picker.formatter

import com.syvonix.lib.applet.externallib.wheel.c.a
import com.syvonix.lib.applet.page.picker.model.LinkageItem
import com.syvonix.lib.applet.page.picker.util.PickerTextUtils

/**
 * Shows item text passed through the same display conversion applied to the initial selection.
 */
class PaddedTextFormatter : a<LinkageItem>() {

    override fun b(item: LinkageItem): Any? {
        return PickerTextUtils.toDisplayText(item.text)
    }
}
