/*
 * Decides whether the TBS (X5) engine may back a web view, and logs each value it checks.
 * canUseTbsWithX5 checks in this order: a config whose disable flag is true, then a missing SDK
 * class, then an installed version of zero or less. Any one of these returns false; a null config
 * skips the first check.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

class TbsChecker {

    fun hasTbsSdk(): Boolean {
        return try {
            // Any exception while loading this class, such as a missing SDK, makes the result
            // false.
            Class.forName("com.tencent.smtt.sdk.WebView")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun canUseTbsWithX5(context: Context, finAppConfig: FinAppConfig?): Boolean {
        val disableTbs = finAppConfig?.isDisableTbs
        FLog.d("TbsChecker", "disableTbs = $disableTbs")
        if (disableTbs == true) {
            return false
        }

        val hasTbs = hasTbsSdk()

        FLog.d("TbsChecker", "hasTbs = $hasTbs")

        if (!hasTbs) {
            return false
        }

        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d("TbsChecker", "tbsVersion: $tbsVersion")

        if (tbsVersion <= 0) {
            return false
        }

        FLog.d("TbsChecker", "canUseTbsWithX5:true")
        return true
    }

}
