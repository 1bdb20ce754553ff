/*
 * Holds the user-key request, signed over the ids present plus the timestamp.
 */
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

    /** Signs the applet, the user (those it names) and the timestamp with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        // A null id is left out rather than sent as text; with appId a1 and no userId the fields
        // are appId=a1 and timestamp=….
        val fields = listOfNotNull(appId?.let { "appId=$it" }, "timestamp=$timestamp", userId?.let { "userId=$it" })
        sign = signParams(sdkSecret, cryptType, *fields.toTypedArray())
    }
}
