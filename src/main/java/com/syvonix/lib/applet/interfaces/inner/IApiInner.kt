package com.syvonix.lib.applet.interfaces.inner

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * An API class whose names are those of its [actions], each served by its [ApiHandler]; it is told
 * of the screen's lifecycle.
 */
interface IApiInner {

    fun actions(): Map<String, ApiHandler>

    fun apis(): Array<String> = actions().keys.toTypedArray()

    /** Runs the call [event] with [json] through its handler, answering [callback]. */
    fun invoke(event: String?, json: JSONObject?, callback: ICallback?) {
        invokeAsync(event.orEmpty(), json?.toString() ?: "{}", callback)
    }

    /** Runs the call [event] with [params] (JSON text) through its handler, answering [callback] if any. */
    fun invokeAsync(event: String, params: String, callback: ICallback?) {
        val handler = actions()[event]
        if (handler == null) {
            callback?.onFail(JSONObject().put("errMsg", "$event:fail not supported"))
            return
        }
        handler.invokeAsync(event, JSONObject(params.ifEmpty { "{}" }), callback ?: object : ICallback {
            override fun onSuccess(result: JSONObject?) {}
            override fun onFail(result: JSONObject?) {}
            override fun onFail() {}
        })
    }

    /** The synchronous answer to [event] with [params] (JSON text); null when its handler has none. */
    fun invokeSync(event: String, params: String): String? =
        actions()[event]?.invokeSync(event, JSONObject(params.ifEmpty { "{}" }))

    fun onCreate() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}
}
