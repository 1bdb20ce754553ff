package com.syvonix.lib.applet.db.entity

/**
 * A certificate the store server hands out for one of an applet's domains, with whether it has
 * expired.
 */
data class DomainCrt(
    val appId: String,
    val domain: String,
    val crt: String,
    val expired: Boolean
)
