/*
 * Identifies one store server. The constructor values are fixed, storeName and isOffline are
 * worked out from them on every read, and externalVerify is a mutable flag that the data class's
 * equality ignores.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.sdkkey.SdkKeyVerifier
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * One applet store server the SDK talks to: its key and secret, its addresses and how requests to
 * it are signed. Sent as JSON in each store request's "fin-applet-store-config-json" header.
 */
data class FinStoreConfig(
    val sdkKey: String,
    val sdkSecret: String,
    val apiServer: String,
    val apmServer: String,
    val apiPrefix: String = "/api/v1/mop/",
    val fingerprint: String = "",
    val cryptType: String = "MD5",
    val encryptServerData: Boolean = false
) {

    /** True lets an offline key be vouched for by the host's verify handler. */
    var externalVerify: Boolean = false

    /**
     * The folder name of this store's files: the MD5 of [apiServer], so each server keeps its
     * own.
     */
    val storeName: String
        get() = MD5Utils.md5(apiServer)

    /** Whether the SDK key marks this store as offline (no store requests). */
    val isOffline: Boolean
        get() = SdkKeyVerifier.isOfflineSdkKey(sdkKey)

    /**
     * This equals the storeName of any config whose apiServer is "localApplets", because both are
     * hashed the same way.
     */
    companion object {
        /** The store name of applets started from local files ([apiServer] "localApplets"). */
        @JvmField
        val LOCAL_FIN_STORE_NAME_MD5: String = MD5Utils.md5("localApplets")
    }
}
