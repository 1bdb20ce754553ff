/*
 * Computes upper-cased request signatures. Parameters are joined with "&" and the SDK secret is
 * appended, then the result is digested with SM when the store config's cryptType is "SM" and with
 * MD5 otherwise.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.SdkManagers

import java.util.Locale

fun signWithConfig(finAppStoreConfigJson: String, vararg params: String): String {
    val config = getGSon().fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
    return signParams(config.sdkSecret, config.cryptType, *params)
}

fun signParams(sdkSecret: String, encryptionType: String, vararg params: String): String {
    val joinToString = params.joinToString("&")
    // The secret is appended only if the joined string does not already contain "&secret=". For
    // example, "a=1","b=2" becomes "a=1&b=2&secret=" followed by sdkSecret.
    val result = if (joinToString.contains("&secret=")) {
        joinToString
    } else {
        "$joinToString&secret=$sdkSecret"
    }

    val signature = when (encryptionType) {
        "SM" -> {
            SdkManagers.sm.messageDigestBySM(result)
        }
        else -> {
            MD5Utils.md5(result)
        }
    }
    return signature.toUpperCase(Locale.getDefault())
}

/**
 * Unlike signParams, this digests the content exactly as given, with no secret appended.
 */
fun signContent(finAppStoreConfigJson: String, content: String): String {
    val config = getGSon().fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
    val signature = when (config.cryptType) {
        "SM" -> {
            SdkManagers.sm.messageDigestBySM(content)
        }
        else -> {
            MD5Utils.md5(content)
        }
    }
    return signature.toUpperCase(Locale.getDefault())
}
