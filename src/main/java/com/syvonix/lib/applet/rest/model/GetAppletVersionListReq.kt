/*
 * Holds the version-list request body; generateSign must run after uuid and timestamp are final,
 * since it signs their values at the time of the call.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/**
 * Body of the version-list request (manageAppletGetVersions): the applet [appId]'s versions, for
 * the user and store that [ext] names (userId, apiServer). [sign] covers the timestamp and uuid.
 */
class GetAppletVersionListReq(val appId: String, val ext: List<AppletInfoReqExt>) {
    var uuid: String = ""
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        // The appId and ext are not part of the signature.
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }
}
