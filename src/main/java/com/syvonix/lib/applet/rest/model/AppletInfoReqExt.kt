package com.syvonix.lib.applet.rest.model

/**
 * An extra key and value sent with a build-info request (such as the host's user id).
 */
data class AppletInfoReqExt(
    val key: String,
    val value: String?
)
