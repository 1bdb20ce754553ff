/*
 * Turns the registry's plain invoke into a call that carries the applet's id, which subclasses
 * implement in the four-argument form.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * Base of the API classes that serve a call for the applet that the screen [context] (a
 * [FinAppHomeActivity]) runs; the registry calls them with the applet's id.
 */
abstract class AppletApi(context: Context) : BaseApi(context) {

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The cast assumes the screen is a FinAppHomeActivity; any other Context throws
        // ClassCastException here.
        invoke((context as FinAppHomeActivity).getAppId(), event, param, callback)
    }
}
