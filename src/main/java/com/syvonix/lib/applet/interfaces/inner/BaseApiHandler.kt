/*
 * A subclass that overrides invokeSync gets async calls answered from it. {"errMsg":"getX:ok"}
 * goes to onSuccess, "getX:fail" or a missing errMsg goes to onFail, and a null answer becomes
 * "getX:fail not supported".
 */
package com.syvonix.lib.applet.interfaces.inner

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * An [ApiHandler] that overrides only the way it serves: no synchronous answer unless
 * [invokeSync] is overridden, and an asynchronous call answered with the synchronous answer.
 */
abstract class BaseApiHandler : ApiHandler {

    override fun invokeSync(event: String, data: JSONObject): String? = null

    override fun invokeAsync(event: String, data: JSONObject, callback: ICallback) {
        val result = invokeSync(event, data)
        if (result == null) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail not supported"))
            return
        }
        // Text that is not a JSON object makes the JSONObject constructor throw here.
        val json = JSONObject(result)
        if (json.optString("errMsg").endsWith(":ok")) callback.onSuccess(json) else callback.onFail(json)
    }
}
