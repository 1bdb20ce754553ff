/*
 * Relays the service subscribe handler's reply to the IPC callback as success, printing any
 * exception the remote call throws.
 */
package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.ipc.IpcCallback

class SubscribeValueReceiver(private val callback: IpcCallback) : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {
        try {
            callback.onSuccess(s)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
