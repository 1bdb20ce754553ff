/*
 * Funnels every asynchronous call into onInvokeAsync with an ApiCallback wrapper and always
 * answers synchronous calls with null, so the registry reports such names as not supported
 * synchronously. ApiCallback forwards every answer and activity start to the wrapped callback
 * unchanged, so a subclass can extend it while the original stays reachable through getCallback.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Base of the API classes that answer only asynchronously, through [onInvokeAsync]: each call's
 * callback comes wrapped in an [ApiCallback], which keeps the bridge's own callback reachable.
 */
abstract class BaseApi2(context: Context) : SyncApi(context) {

    abstract fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback)

    /** None of these classes answers synchronously. */
    override fun invoke(event: String?, param: JSONObject?): String? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // A callback that is already an ApiCallback is used as it is, so a callback passed through
        // several layers is wrapped only once.
        onInvokeAsync(event, param, callback as? ApiCallback ?: ApiCallback(context, callback))
    }

    /** A call's callback as [context] answers it: hands each answer on to [callback]. */
    open class ApiCallback(val context: Context, private val callback: ICallback) : ICallback {

        /**
         * Unwraps one level only, giving back the callback this wrapper was built on.
         */
        fun getCallback(): ICallback = callback

        override fun getEvent() = callback.getEvent()

        override fun onCancel() = callback.onCancel()

        override fun onSuccess(result: JSONObject?) = callback.onSuccess(result)

        override fun onFail(result: JSONObject?) = callback.onFail(result)

        override fun onFail() = callback.onFail()

        override fun startActivity(intent: Intent) = callback.startActivity(intent)

        override fun startActivityForResult(intent: Intent, requestCode: Int) =
            callback.startActivityForResult(intent, requestCode)
    }
}
