package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach at run time: request and download domains, and the white and
 * black lists of its web views.
 */
data class AppRuntimeDomain(
    val service: Domain? = null,
    val business: Domain? = null,
    val whitelist: Domain? = null,
    val blacklist: Domain? = null
)
