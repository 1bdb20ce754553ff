/*
 * Handles the two script calls that turn a leave-page confirmation on or off for one page. invoke
 * reads webviewId and, when enabling, message. setAlertBeforeUnload then casts the context to
 * FinAppHomeActivity and runs a block on the matching page of its container, which sets or clears
 * the dialog message. The callback gets onSuccess(null) or onFail() depending on whether that
 * block ran.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.checkWebViewId
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AlertApi(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "AlertModule"

        private const val ENABLE_ALERT_BEFORE_UNLOAD = "enableAlertBeforeUnload"
        private const val DISABLE_ALERT_BEFORE_UNLOAD = "disableAlertBeforeUnload"
    }

    override fun apis(): Array<String> {
        return arrayOf(
                ENABLE_ALERT_BEFORE_UNLOAD,
                DISABLE_ALERT_BEFORE_UNLOAD
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        // Any other event falls through without calling the callback.
        when (event) {
            ENABLE_ALERT_BEFORE_UNLOAD -> {
                // optInt yields 0 when webviewId is absent, so checkWebViewId gets a number either
                // way.
                val webviewId = checkWebViewId(param.optInt("webviewId"))
                val message = param.optString("message") ?: ""
                if (setAlertBeforeUnload(webviewId, true, message)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            DISABLE_ALERT_BEFORE_UNLOAD -> {
                val webviewId = checkWebViewId(param.optInt("webviewId"))
                if (setAlertBeforeUnload(webviewId, false)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    private fun setAlertBeforeUnload(webviewId: Int, cache: Boolean, message: String = ""): Boolean {
        // result becomes true only inside the block, so this returns true only if runOnPage has
        // run the block before it returns; otherwise the caller reports onFail.
        var result = false
        val container = (context as FinAppHomeActivity).finAppletContainer
        container.runOnPage(webviewId) {
            if (cache) {
                setDialogMessage(message)
            } else {
                clearDialogMessage()
            }
            result = true
        }
        return result
    }

}
