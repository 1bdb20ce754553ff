/*
 * Saves and reads an applet's background-fetch token and fetched data through a
 * BackgroundFetchDataStore. Each call looks the store up again from the current API server, app id
 * and user id. setToken saves the token under the fixed id "token", and getToken reads it back by
 * that same id. getFetchData reads the record for "pre" or "periodic" and adds the launch page,
 * query and scene. Results and errors always go back through the callback.
 */
package com.syvonix.lib.applet.api.download

import android.app.Application

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.data.store.BackgroundFetchDataStore
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

internal class BackgroundFetchHandler(private val application: Application, private val finAppContext: FinAppContext) {
    companion object {
        private const val FETCH_TYPE_PERIODIC = "periodic"
        private const val FETCH_TYPE_PRE = "pre"
        private const val KEY_TOKEN = "token"
    }

    private fun getBackgroundFetchStore(): BackgroundFetchDataStore {
        val apiUrl = finAppContext.finAppInfo.finStoreConfig.apiServer
        val appId = finAppContext.appConfig.appId
        val userId = finAppContext.finAppConfig.userId
        FLog.d("BackgroundFetchHandler", "getBackgroundFetchStore: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        return getDatabase().getBackgroundFetchDataStore(apiUrl, appId, userId)
    }

    private fun getDatabase(): DomainCrtStoreManager {
        return DomainCrtStoreManager.getInstance(application)
    }

    fun setToken(event: String, param: JSONObject, callback: ICallback) {
        val token = param.optString(KEY_TOKEN)
        // optString gives an empty string for a missing key, so an absent or empty token fails
        // here and nothing is saved.
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token is invalid"))
            return
        }
        val entity = BackgroundFetchData(
            id = KEY_TOKEN,
            token = token
        )
        getBackgroundFetchStore().save(entity)
        callback.onSuccess(null)
    }

    fun getToken(event: String, param: JSONObject, callback: ICallback) {
        // The same fixed id that setToken saved under is passed to the fetch-type lookup.
        val data = getBackgroundFetchStore().getByFetchType(KEY_TOKEN)
        if (data?.token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token not found"))
            return
        }

        apiOk(event).apply {
            put("token", data?.token)
            callback.onSuccess(this)
        }
    }

    fun getFetchData(event: String, param: JSONObject, callback: ICallback) {
        val fetchType = param.optString("fetchType")
        // Only "pre" and "periodic" pass; a missing fetchType reads as an empty string and fails.
        val isValidType = fetchType != null &&
                (fetchType == FETCH_TYPE_PRE || fetchType == FETCH_TYPE_PERIODIC)
        if (!isValidType) {
            callback.onFail(apiFail(event, "invalid fetchType"))
            return
        }

        val data = getBackgroundFetchStore().getByFetchType(fetchType!!)
        if (data?.fetchedData.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "data not found"))
            return
        }

        apiOk(event).apply {
            put("fetchedData", data?.fetchedData)
            put("timeStamp", data?.timeStamp)
            // These come from the current start parameters; with org.json, putting a null value
            // leaves that key out of the result.
            put("path", finAppContext.startParams?.pageURL)
            put("query", finAppContext.startParams?.launchParams)
            put("scene", finAppContext.startParams?.scene)
            callback.onSuccess(this)
        }
    }
}
