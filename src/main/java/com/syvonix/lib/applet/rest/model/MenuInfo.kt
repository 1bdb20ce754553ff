package com.syvonix.lib.applet.rest.model

/**
 * The entries an applet's more-menu shows; the server's list may hold null entries.
 */
data class MenuInfo(
    val list: List<MenuInfoItem?>? = null
)
