/*
 * Answers licensing questions for the running app from decoded SDK keys: whether a key is offline,
 * whether its bundle id matches the package, and whether API override is on. The bundle checks
 * switch to a nonce challenge when all three conditions hold: a handler is given, the key is
 * offline, and the store config enables external verification. In that case they skip the
 * bundle-id comparison. Every lookup goes through SdkKeyInfo.getSdkKeyInfo, so repeated checks
 * reuse its cache.
 */
package com.syvonix.lib.applet.sdkkey

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.utils.SdkManagers
import java.util.UUID

object SdkKeyVerifier {

    @JvmStatic
    fun isOfflineSdkKey(sdkKey: String?): Boolean {
        if (sdkKey.isNullOrBlank()) return false

        val info = SdkKeyInfo.getSdkKeyInfo(sdkKey)
        return info?.offline == true
    }

    fun verifyBundleId(context: Context,
                       finStoreConfig: FinStoreConfig,
                       verifyHandler: IInitConfigVerifyHandler?,
                       sdkKey: String?): Boolean {
        // The offline test uses the sdkKey argument, while the fallback branch decodes
        // finStoreConfig.sdkKey and compares its bundle id with context.packageName.
        return if (verifyHandler != null && isOfflineSdkKey(sdkKey) && finStoreConfig.externalVerify) {
            verifySignedNonce(context, finStoreConfig, verifyHandler ?: throw NullPointerException())
        } else {
            SdkKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey)?.run {
                bundleId == context.packageName
            } ?: false
        }
    }

    fun verifyOfflineBundle(context: Context,
                            finStoreConfig: FinStoreConfig,
                            verifyHandler: IInitConfigVerifyHandler?,
                            sdkKey: String?): Boolean {
        // Unlike verifyBundleId, the fallback also requires the key's offline flag to be exactly
        // true, so a null flag fails.
        return if (verifyHandler != null && isOfflineSdkKey(sdkKey) && finStoreConfig.externalVerify) {
            verifySignedNonce(context, finStoreConfig, verifyHandler ?: throw NullPointerException())
        } else {
            SdkKeyInfo.getSdkKeyInfo(finStoreConfig.sdkKey)?.run {
                if (bundleId == context.packageName) {
                    offline == true
                } else {
                    false
                }
            } ?: false
        }
    }

    /**
     * Callers may supply a fixed nonce, sign and encoded nonce. Otherwise a random UUID nonce is
     * hashed and encoded by the SDK core manager with a fixed argument.
     */
    fun verifySignedNonce(context: Context,
                          finStoreConfig: FinStoreConfig,
                          verifyHandler: IInitConfigVerifyHandler,
                          defaultNonce: String? = null,
                          defaultSign: String? = null,
                          defaultEncodedNonce: String? = null): Boolean {
        val nonce = defaultNonce ?: UUID.randomUUID().toString()
        val sdkManager = SdkManagers.sdkManager
        val sign = defaultSign ?: sdkManager.messageDigestBySHA(nonce)
        val finalEncodedNonce: String = defaultEncodedNonce ?: sdkManager.encodeBySM2(nonce, "kjkZvo/R3I9omyCP5lur9PabLDyj8flP7rcqHhEtpae6B/GjrnQZzluW7ptu3RxnpJf1If/JwIntygPYJNcIDQ==")
        val map = verifyHandler.verify(context, finStoreConfig, finalEncodedNonce)
        // Passes only if the handler's map holds a "sign" String equal to the local digest,
        // ignoring case; a null map or a non-String value fails.
        return sign.equals(map?.get("sign") as? String, true)
    }

    @JvmStatic
    fun isApiOverrideEnabled(finStoreConfig: FinStoreConfig, offlineBundleId: String?, allInOne: Boolean): Boolean {
        // For example, with allInOne true and an offline offlineBundleId under external
        // verification, that value is decoded instead of the store's sdkKey.
        val realKey = if (allInOne && isOfflineSdkKey(offlineBundleId) && finStoreConfig.externalVerify) {
            offlineBundleId
        } else {
            finStoreConfig.sdkKey
        }
        val info = SdkKeyInfo.getSdkKeyInfo(realKey)
        return info?.apiOverride == true
    }
}
