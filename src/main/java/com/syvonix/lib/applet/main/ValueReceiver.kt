/*
 * Relays a received string, possibly null, to the IPC callback as success; ServerCallback uses it
 * for the current web view URL.
 */
package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.ipc.IpcCallback

class ValueReceiver(private val callback: IpcCallback) : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {
        try {
            callback.onSuccess(s)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
