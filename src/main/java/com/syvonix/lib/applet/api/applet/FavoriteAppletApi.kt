/*
 * Exposes favorite-applet list and delete operations to applet calls, routing each event name
 * through invoke to a private handler that delegates to AppletFavoriteManager.instance. Each
 * handler passes the manager a success lambda and a failure lambda, and only those lambdas answer
 * the caller's callback.
 */
package com.syvonix.lib.applet.api.applet

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import org.json.JSONObject

internal class FavoriteAppletApi(context: Context, private val appContext: FinAppContext)
    : BaseApi(context) {

    companion object {
        private const val FAVORITE_APPLET_GET_LIST = "favoriteAppletGetList"
        private const val FAVORITE_APPLET_DELETE = "favoriteAppletDelete"
    }

    /**
     * Event names this class answers; invoke dispatches on these same two constants.
     */
    override fun apis(): Array<String> = arrayOf(
            FAVORITE_APPLET_GET_LIST,
            FAVORITE_APPLET_DELETE
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            FAVORITE_APPLET_GET_LIST -> getFavoriteList(event, param, callback)
            FAVORITE_APPLET_DELETE -> deleteApplet(event, param, callback)
        }
    }


    private fun deleteApplet(event: String, param: JSONObject, callback: ICallback) {
        val appId = param.optString("appId")
        AppletFavoriteManager.instance.removeFavoriteById(appId, appContext, {
            callback.onSuccess(apiOk(event))
        }, {
            callback.onFail(apiFail(event))
        })
    }


    private fun getFavoriteList(event: String, param: JSONObject, callback: ICallback) {
        // A missing key becomes null rather than optInt's default of 0, so the manager can tell an
        // omitted page number from an explicit 0; a present but non-numeric value still gives 0.
        val pageNo = if (param.has("pageNo")) {
            param.optInt("pageNo")
        } else null
        val pageSize = if (param.has("pageSize")) {
            param.optInt("pageSize")
        } else null

        AppletFavoriteManager.instance.getFavoriteAppletList(appContext, pageNo, pageSize, { data: FavoriteAppletListResp? ->
            if (data == null) {
                callback.onFail(apiFail(event))
            } else {
                // The response is serialized with Gson, reparsed as a JSONObject and attached
                // under "data".
                callback.onSuccess(apiOk(event).put("data", JSONObject(getGSon().toJson(data))))
            }
        }, {
            callback.onFail(apiFail(event))
        })
    }
}
