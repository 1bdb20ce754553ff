package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/** Base of the API classes that serve a call for the applet that the screen [activity] runs. */
abstract class AppletApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        invoke(activity.getAppId(), event, param, callback)
    }
}
