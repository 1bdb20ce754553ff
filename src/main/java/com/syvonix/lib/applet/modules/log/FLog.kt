package com.syvonix.lib.applet.modules.log

import android.util.Log

/**
 * The SDK's logger: writes to logcat under the SDK's tag prefix while logging is enabled.
 */
object FLog {

    private const val PREFIX = "FinApplet-"

    @JvmStatic
    var enableLog = true

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (enableLog) Log.d(PREFIX + tag, msg ?: "")
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        if (enableLog) Log.i(PREFIX + tag, msg ?: "")
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String?, tr: Throwable? = null) {
        if (enableLog) Log.w(PREFIX + tag, msg ?: "", tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, tr: Throwable? = null) {
        if (enableLog) Log.e(PREFIX + tag, msg ?: "", tr)
    }
}
