/*
 * Adapts a WebView ValueCallback to a FinSimpleCallback and reports success with an empty result,
 * whatever value is received.
 */
package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

internal class ReceiveValueCallback<T>(private val callback: FinSimpleCallback<String>) :
    ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        callback.onSuccess("")
    }
}
