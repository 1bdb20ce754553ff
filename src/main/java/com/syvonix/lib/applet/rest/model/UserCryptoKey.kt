package com.syvonix.lib.applet.rest.model

/**
 * A user's encryption key as an applet gets it (getLatestUserKey): key, IV, version and the time
 * (ms) it expires at.
 */
data class UserCryptoKey(
    val encryptKey: String? = null,
    val iv: String? = null,
    val version: Int = 0,
    val expireTime: Long = 0L
)
