/*
 * Holds the version-info request body for one applet sequence, signed by generateSign over the
 * uuid and timestamp it holds when called.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/**
 * Body of the version-info request: one applet at one sequence, for one user. [sign] covers the
 * timestamp and uuid; a uuid asks for the encrypted reply.
 */
class AppletInfoVersionReq(val appId: String, val sequence: Int, val userId: String?) {
    var uuid: String = ""
    /**
     * Set when the object is built, not when it is sent.
     */
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }
}
