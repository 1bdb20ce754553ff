/*
 * Holds the single-applet gray-release request; generateSign covers only timestamp and uuid, while
 * generateSignV2 also signs an MD5 of the gray configs' Gson JSON.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.signParams
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * Body of the gray-release request for one applet, with the host's gray rules. [sign] covers the
 * timestamp and uuid; the V2 signature also covers the rules, for the encrypted route.
 */
class GrayAppletVersionReq(
    val appId: String,
    val grayConfigs: List<GrayAppletVersionConfig>,
    val exp: Exp
) {
    var uuid: String = ""
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }

    /** Signs the rules' digest with the timestamp and uuid, so the body cannot be swapped. */
    fun generateSignV2(sdkSecret: String, cryptType: String) {
        // Any config added, dropped or reordered after this call changes the JSON and so no longer
        // matches the digest in sign.
        val listDigest = MD5Utils.md5(gSon.toJson(grayConfigs))
        // Field names run in the order grayConfigs, timestamp, uuid; each call replaces any
        // earlier sign.
        sign = signParams(sdkSecret, cryptType, "grayConfigs=$listDigest", "timestamp=$timestamp", "uuid=$uuid")
    }
}
