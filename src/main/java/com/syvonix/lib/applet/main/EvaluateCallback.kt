/*
 * Runs the base FinSimpleCallback handling first, then relays the JavaScript evaluation result or
 * error to the IPC callback, printing any exception it throws.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class EvaluateCallback(private val callback: IpcCallback) : FinSimpleCallback<String>() {

    override fun onSuccess(result: String) {
        super.onSuccess(result)
        try {
            callback.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onError(errorCode: Int, message: String?) {
        super.onError(errorCode, message)
        try {
            // A null message is sent as an empty string, so this path never hands the remote side
            // a null message.
            callback.onError(errorCode, message ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
