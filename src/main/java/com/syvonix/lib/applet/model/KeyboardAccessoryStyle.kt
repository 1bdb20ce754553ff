package com.syvonix.lib.applet.model

/** The size of a keyboard accessory: its [height] ("50", "50px"; at most 200). */
data class KeyboardAccessoryStyle(
    val height: String? = null
)
