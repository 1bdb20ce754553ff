package com.syvonix.lib.applet.rest.model

/**
 * How a split applet's packages load: on demand ([isLazyLoading]) or all at start, and the page
 * the applet opens on ([entryPagePath], blank: the applet's own first page).
 */
data class PackageConfig(
    val isLazyLoading: Boolean = false,
    val entryPagePath: String? = null
)
