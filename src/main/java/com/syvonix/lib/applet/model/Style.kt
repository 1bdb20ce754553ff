package com.syvonix.lib.applet.model

/**
 * Where a page's native input sits over the page and how its text looks, as the page hands it over
 * (dp): [offsetTop], when given, is the input's top in the page's content (the page's scroll taken
 * off), [top] its top in the page's view; [marginBottom] the room kept between it and the keyboard.
 */
data class Style(
    val left: Float = 0f,
    val top: Float = 0f,
    val offsetTop: Float? = null,
    val width: Float = 0f,
    val height: Float = 0f,
    val maxHeight: Float? = null,
    val marginBottom: Float = 0f,
    val color: String = "#000000",
    val fontSize: Float = 16f,
    val textAlign: String = "left"
)
