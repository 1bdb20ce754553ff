/*
 * Answers the "authorize" event by reporting success with no payload; it reads no parameters and
 * asks the user nothing, and it ignores any other event name.
 */
package com.syvonix.lib.applet.api.applet

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class AuthorizeApi(mActivity: Activity) : BaseApi(mActivity) {
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            AUTHORIZE -> {
                authorize(param, callback)
            }
        }
    }

    private fun authorize(param: JSONObject, callback: ICallback) {
       // Succeeds every time with a null result, whatever param holds.
       callback.onSuccess(null)
    }

    override fun apis(): Array<String> {
        return arrayOf(AUTHORIZE)
    }

    companion object {
        private const val AUTHORIZE = "authorize"
    }
}
