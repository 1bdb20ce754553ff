package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/**
 * Asks the store for the newest encryption key of a user of an applet.
 */
data class UserCryptoKeyReq(
    val appId: String?,
    val userId: String?
) {
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the applet, the user and the timestamp with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "appId=${appId.orEmpty()}", "timestamp=$timestamp", "userId=${userId.orEmpty()}")
    }
}
