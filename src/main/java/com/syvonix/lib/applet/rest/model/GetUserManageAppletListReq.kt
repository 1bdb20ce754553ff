/*
 * Holds the managed-applets request body, signed by generateSign over the uuid and timestamp as
 * they stand when it is called.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/**
 * Body of the managed-applets request (manageAppletGetList): the applets the user that [ext] names
 * (userId, apiServer) manages, asked from the applet [appId]. [sign] covers the timestamp and
 * uuid.
 */
class GetUserManageAppletListReq(val appId: String, val ext: List<AppletInfoReqExt>) {
    var uuid: String = ""
    var timestamp: Long = System.currentTimeMillis()
    var sign: String = ""

    /** Signs the timestamp and uuid with the store's secret. */
    fun generateSign(sdkSecret: String, cryptType: String) {
        // Only timestamp and uuid are signed; appId and ext stay outside the signature.
        sign = signParams(sdkSecret, cryptType, "timestamp=$timestamp", "uuid=$uuid")
    }
}
