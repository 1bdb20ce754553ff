/*
 * Exposes three background-fetch events to the applet bridge and passes each to one shared
 * BackgroundFetchHandler. The bridge calls invoke with the event name, the JSON parameters and a
 * callback. invoke logs the call and forwards all three to the matching handler method, which
 * answers through the callback. Any other event name fails with no message.
 */
package com.syvonix.lib.applet.api.download

import android.app.Activity

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

internal class BackgroundFetchApi(private val activity: Activity, private val apiListener: ApiListener) :
    BaseApi(activity) {
    companion object {
        private const val BACKGROUND_FETCH_TOKEN = "setBackgroundFetchToken"
        private const val GET_BACKGROUND_FETCH_TOKEN = "getBackgroundFetchToken"
        private const val GET_BACKGROUND_FETCH_DATA = "getBackgroundFetchData"
    }

    /**
     * Built on first use, so the handler and its store are touched only when one of these events
     * arrives, and later calls reuse the same instance.
     */
    private val backgroundFetchHandlerLazy = lazy {
        BackgroundFetchHandler(activity.application, apiListener.getAppContext())
    }

    private fun getBackgroundFetchHandler(): BackgroundFetchHandler {
        return backgroundFetchHandlerLazy.value
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("BackgroundFetchModule", "invoke: $event ; param: $param")
        when (event) {
            GET_BACKGROUND_FETCH_TOKEN -> getBackgroundFetchHandler().getToken(event, param, callback)
            BACKGROUND_FETCH_TOKEN -> getBackgroundFetchHandler().setToken(event, param, callback)
            GET_BACKGROUND_FETCH_DATA -> getBackgroundFetchHandler().getFetchData(event, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Lists the event names this class accepts, matching the branches in invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            BACKGROUND_FETCH_TOKEN,
            GET_BACKGROUND_FETCH_TOKEN,
            GET_BACKGROUND_FETCH_DATA
        )
    }
}
