package com.syvonix.lib.applet.utils

/** The screen's size in dp ([width] by [height]), as a configuration gives it; two are equal when both sides are. */
data class ScreenSize(val width: Int, val height: Int)
