package com.syvonix.lib.applet.interfaces.inner

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** Serves one API name of an [IApiInner]: synchronously ([invokeSync]) or through a callback ([invokeAsync]). */
interface ApiHandler {

    /** The answer (JSON text) to a synchronous call of [event]; null when this name has none. */
    fun invokeSync(event: String, data: JSONObject): String?

    fun invokeAsync(event: String, data: JSONObject, callback: ICallback)
}
