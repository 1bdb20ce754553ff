/*
 * Exposes five request-cache calls, all of which RequestCacheApi carries out. Only getCache has a
 * synchronous form. Its async path reuses that sync answer by parsing its text, so both paths
 * return the same content. The other four take only the callback route.
 */
package com.syvonix.lib.applet.api.file

import android.app.Activity
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The applet's request caches: hands each name to the [RequestCacheApi] method of that name;
 * `getCache` answers synchronously, and an asynchronous call of it gets the same answer.
 */
class RequestCacheModule(
    activity: Activity,
    apiListener: ApiListener
) : SyncApi(activity) {

    private val requestCacheApi = RequestCacheApi(activity, apiListener)

    override fun apis() = arrayOf("getCache", "setCache", "removeCache", "removeCaches", "clearCache")

    /**
     * Any name but getCache returns null here, because those calls are served only through the
     * callback form below.
     */
    override fun invoke(event: String, param: JSONObject): String? = when (event) {
        "getCache" -> requestCacheApi.getCache(event, param)
        else -> null
    }

    /**
     * getCache's text is parsed into a JSONObject before onSuccess, so it must be JSON object
     * text. removeCache, removeCaches and clearCache do not receive the event name.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getCache" -> callback.onSuccess(JSONObject(requestCacheApi.getCache(event, param)))
            "setCache" -> requestCacheApi.setCache(event, param, callback)
            "removeCache" -> requestCacheApi.removeCache(param, callback)
            "removeCaches" -> requestCacheApi.removeCaches(param, callback)
            "clearCache" -> requestCacheApi.clearCache(callback)
        }
    }
}
