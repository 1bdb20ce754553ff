/*
 * Holds the build-info request body; the caller sets uuid and timestamp first, then calls
 * generateSign, which signs whatever values they hold at that moment.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/**
 * Body of the build-info request: the applet's code id on a store server, the host's gray fields
 * and extra values (such as its user id), and the type of release asked for. [sign] covers the
 * timestamp and uuid; a uuid asks for the encrypted reply.
 */
class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val grayConfigs: List<GrayAppletVersionConfig>,
    val ext: List<AppletInfoReqExt>,
    val appType: String?
) {
    var uuid: String = ""
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        // Setting uuid or timestamp after this call leaves sign covering the old values.
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }
}
