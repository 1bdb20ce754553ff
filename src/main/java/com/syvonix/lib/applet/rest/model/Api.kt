package com.syvonix.lib.applet.rest.model

/**
 * A server interface an applet may call by name: its name and URL.
 */
data class Api(
    val apiName: String? = null,
    val url: String? = null
)
