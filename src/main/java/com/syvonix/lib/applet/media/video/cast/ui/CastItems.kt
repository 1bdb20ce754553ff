package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/** A row of the cast popup's list naming a [device]; [isSelected] marks the device cast to. */
class CastDeviceItem(val name: String, val device: CastMediaDevice, var isSelected: Boolean = false)

/** A title row of the cast popup's list, with a spinner while [isLoading] (the search goes on). */
class CastTitleItem(val title: CharSequence, var isLoading: Boolean)
