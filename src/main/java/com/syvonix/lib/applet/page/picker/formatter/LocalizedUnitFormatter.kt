/*
 * Formats linkage wheel items by passing their text through DateUtils.localizeUnits, so year,
 * month and day labels follow the configured locale.
 */
package com.syvonix.lib.applet.page.picker.formatter

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.page.picker.model.LinkageItem
import com.syvonix.lib.applet.page.picker.util.DateUtils

class LocalizedUnitFormatter : TextFormatter<LinkageItem>() {

    override fun formatText(item: LinkageItem): Any? {
        return DateUtils.localizeUnits(item.text)
    }
}
