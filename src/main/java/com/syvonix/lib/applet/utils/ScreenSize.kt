package com.syvonix.lib.applet.utils

/** A size on the screen, in pixels. */
data class ScreenSize(val width: Int, val height: Int)
