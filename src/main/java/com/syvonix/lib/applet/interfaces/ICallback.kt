package com.syvonix.lib.applet.interfaces

import org.json.JSONObject

/**
 * Answers one API call back to the applet: success or failure, each with an optional JSON result.
 */
interface ICallback {

    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)

    fun onFail()
}
