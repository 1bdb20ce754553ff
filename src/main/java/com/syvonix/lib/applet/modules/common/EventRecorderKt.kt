package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.modules.log.FLog

/**
 * Records applet load and start results to the SDK log.
 */
class LoadEventRecorder {

    fun recordLoadResult(
        appId: String, result: String, errCode: Int, isChatToolbar: Boolean, isConvert: String,
        isFontLarge: String, host: String, errReason: String, timestamp: Long
    ) {
        FLog.d(TAG, "load appId=$appId result=$result errCode=$errCode host=$host reason=$errReason at $timestamp" +
                " chatToolbar=$isChatToolbar convert=$isConvert fontLarge=$isFontLarge")
    }

    fun recordAppletStartEvent(
        appId: String, result: String, sequence: Int, isChatToolbar: Boolean, isConvert: String,
        isFontLarge: String, host: String, errReason: String, timestamp: Long
    ) {
        FLog.d(TAG, "start appId=$appId result=$result sequence=$sequence host=$host reason=$errReason at $timestamp" +
                " chatToolbar=$isChatToolbar convert=$isConvert fontLarge=$isFontLarge")
    }

    private companion object {
        const val TAG = "EventRecorder"
    }
}

/** The SDK's one event recorder. */
val eventRecorder = LoadEventRecorder()
