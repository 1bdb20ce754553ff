/*
 * Holds a batch of report events for the store, signed over its timestamp alone.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonElement
import com.syvonix.lib.applet.network.signParams

/**
 * Body of a data report sent to the store: a batch of recorded [events] (each as the JSON it was
 * recorded as), signed with the store's secret over its timestamp.
 */
data class PrivateReportReq(val appId: String? = null, val events: List<JsonElement> = emptyList()) {
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /**
     * There is no uuid here, so the signature covers only the timestamp, not the events or appId.
     */
    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp")
    }
}
