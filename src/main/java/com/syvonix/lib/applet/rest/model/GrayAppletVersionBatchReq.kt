/*
 * Holds a batch version request; the caller picks one of two signatures, and generateSignV2 also
 * binds the signature to the applet list through an MD5 of its Gson JSON.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.signParams
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * Asks the store server for the current version of several applets at once. [sign] covers the
 * timestamp and uuid; the V2 signature also covers the applet list, for the encrypted route.
 */
class GrayAppletVersionBatchReq(
    val appletList: List<GrayAppletVersionBatchReqListItem>,
    val exp: Exp
) {
    var uuid: String = ""
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }

    /** Signs the applet list's digest with the timestamp and uuid, so the body cannot be swapped. */
    fun generateSignV2(sdkSecret: String, cryptType: String) {
        // The digest is of the serialized list, so changing an entry, its order or its gray values
        // after signing makes the signature cover a different list.
        val listDigest = MD5Utils.md5(gSon.toJson(appletList))
        sign = signParams(sdkSecret, cryptType, "appletList=$listDigest", "timestamp=$timestamp", "uuid=$uuid")
    }
}
