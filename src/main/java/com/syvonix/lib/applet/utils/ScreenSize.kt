package com.syvonix.lib.applet.utils

/** A width and height on the screen: a configuration's screen size in dp, or a view's size in pixels; two are equal when both sides are. */
data class ScreenSize(val width: Int, val height: Int)
