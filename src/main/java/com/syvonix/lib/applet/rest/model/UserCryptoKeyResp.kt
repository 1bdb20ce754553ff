package com.syvonix.lib.applet.rest.model

/**
 * A user's encryption key as the store hands it out: key, IV, version and expiry time.
 */
data class UserCryptoKeyResp(
    val encryptKey: String? = null,
    val iv: String? = null,
    val version: Int = 0,
    val expireTime: Long = 0L
)
