package com.syvonix.lib.applet.rest.model

/**
 * One entry the host adds to an applet's more-menu: its id, title, and icon for light and dark
 * mode.
 */
data class MenuInfoItem(
    val id: String? = null,
    val name: String? = null,
    val image: String? = null,
    val darkImage: String? = null
)
