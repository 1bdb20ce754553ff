/*
 * Serialises a Performance record with the shared gson and writes it at info level, prefixed with
 * the applet id; it appears only while FLog logging is on.
 */
package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance

/**
 * Writes an applet's records to the SDK's log.
 */
object LogDelegate {

    private const val TAG = "performance"

    fun recordPerformance(finAppInfo: FinAppInfo, performance: Performance) {
        FLog.i(TAG, "[appId=${finAppInfo.appId}] ${gSon.toJson(performance)}")
    }
}
