package com.syvonix.lib.applet.rest.model

/**
 * Asks the store for the newest encryption key of a user of an applet.
 */
data class UserCryptoKeyReq(
    val appId: String?,
    val userId: String?
)
