/*
 * A single host callback through which the SDK has an offline key checked; the answer map may be
 * null.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * Lets the host app vouch for an offline SDK key: it is handed an SM2-encrypted nonce and answers
 * with a map whose "sign" entry is the SHA-256 digest of the plain nonce.
 */
interface IInitConfigVerifyHandler {

    fun verify(context: Context, finStoreConfig: FinStoreConfig, encodedNonce: String): Map<String, Any?>?
}
