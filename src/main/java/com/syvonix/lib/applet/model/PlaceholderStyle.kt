package com.syvonix.lib.applet.model

/** How a page's native input shows its placeholder: its [color] and font size (dp). */
data class PlaceholderStyle(
    val color: String = "#999999",
    val fontSize: Float = 16f
)
