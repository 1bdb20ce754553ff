package com.syvonix.lib.applet.db.entity

/**
 * A certificate the store server hands out for one of an applet's domains, with whether it has
 * expired.
 */
data class DomainCrt(
    val appId: String,
    var domain: String,
    var crt: String,
    val expired: Boolean
) {
    /** A copy to change without touching this one. */
    fun deepCopy(): DomainCrt = copy()
}
