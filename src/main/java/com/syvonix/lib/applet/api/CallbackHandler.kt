package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/*
 * The results an API hands back to the applet's script: a JSON object whose errMsg is
 * "<api>:ok", or "<api>:fail" with the reason after a space.
 */

/** A success result of the API [event]. */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** A failure result of the API [event], with [msg] as the reason when there is one. */
@JvmOverloads
fun apiFail(event: String, msg: String? = null): JSONObject =
    JSONObject().put("errMsg", if (msg.isNullOrEmpty()) "$event:fail" else "$event:fail $msg")

/** Fails the call of [event]: no API of that name is there to run it. */
fun ICallback.apiUnimplemented(event: String) {
    onFail(apiFail(event, "not supported"))
}
