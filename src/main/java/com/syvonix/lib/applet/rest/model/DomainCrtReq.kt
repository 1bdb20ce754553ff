/*
 * Holds the domain-certificate request body; domains, when given, maps each domain to the
 * certificate digest and expiry the app already holds, so the store can answer with what changed.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/**
 * Body of the domain-certificate request: the applet whose domain certificates are asked for.
 */
data class DomainCrtReq(val appId: String, val domains: Map<String, ValidateDomainCrtValue>? = null) {
    var uuid: String = ""
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }
}
