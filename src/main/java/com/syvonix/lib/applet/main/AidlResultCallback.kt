/*
 * Forwards an applet API result or error to an optional IPC callback. A null callback drops the
 * result, and exceptions from the remote side are printed instead of propagated.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class AidlResultCallback(private val callback: IpcCallback?) : FinSimpleCallback<String>() {

    override fun onSuccess(result: String) {
        try {
            callback?.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onError(code: Int, message: String?) {
        try {
            callback?.onError(code, message)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
