package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.network.signContent
import com.syvonix.lib.applet.network.signWithConfig

/**
 * Signs store requests with the store config carried as JSON (its sdkSecret and cryptType).
 */
object SignUtils {

    /** Signs the "key=value" pairs joined with "&", the secret appended. */
    @JvmStatic
    fun sign(configJson: String, params: Array<String>): String = signWithConfig(configJson, *params)

    /** Signs the text as it is, with no secret appended. */
    @JvmStatic
    fun signText(configJson: String, text: String): String = signContent(configJson, text)
}
