/*
 * Keeps cached request responses for the applet in a RequestCacheDao that is partitioned by the
 * store's API server, the app id and the user id. Each public method resolves the DAO afresh and
 * then reads, writes or deletes by cacheId. getCache answers synchronously with a JSON string. The
 * set, remove and clear methods report through ICallback with onSuccess(null).
 */
package com.syvonix.lib.applet.api.file

import android.app.Activity
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.storage.database.RequestCacheDao
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class RequestCacheApi(
    private val activity: Activity,
    private val apiListener: ApiListener
) {

    /**
     * getInstance is given the application rather than the activity, so the store does not keep a
     * reference to this activity.
     */
    private fun openCacheDatabase(): DomainCrtStoreManager {
        return DomainCrtStoreManager.getInstance(activity.application)
    }

    /**
     * Looked up on every call, so a change in the app context's server, app or user switches
     * partitions without any reset here.
     */
    private fun getCacheDao(): RequestCacheDao {
        val appContext = apiListener.getAppContext()
        val database = openCacheDatabase()
        return database.getRequestCacheDao(
            appContext.finAppInfo.finStoreConfig.apiServer,
            appContext.appConfig.appId,
            appContext.finAppConfig.userId
        )
    }

    /**
     * A missing cacheId becomes "" through optString and is looked up as that key. A found record
     * always returns its metadata, but its payload only while unexpired. A miss returns ok with an
     * empty data object.
     */
    fun getCache(event: String, param: JSONObject): String {
        val cacheId = param.optString("cacheId")
        val requestCache = getCacheDao().getCache(cacheId)
        return if (requestCache != null) {
            val createTime = requestCache.createTime
            val maxAge = requestCache.maxAge
            val currentTime = System.currentTimeMillis()
            val cacheData = JSONObject()
            cacheData.put("cacheId", requestCache.cacheId)
            cacheData.put("createTime", requestCache.createTime)
            cacheData.put("maxAge", requestCache.maxAge)
            cacheData.put("ruleId", requestCache.ruleId)

            // Example: createTime 1000, maxAge 500, now 1600 gives 1600 > 1500, so it is expired
            // and data is left out; at now 1400 the data is included. A maxAge of 0 expires as
            // soon as the clock passes createTime.
            val isExpired = currentTime > createTime + maxAge
            FLog.d(
                "RequestCacheModule",
                "isCacheExpired: $isExpired ;  cacheData: ${gSon.toJson(requestCache)}"
            )
            // Expired entries still answer ok, so callers must check for the data field instead of
            // relying on a fail status.
            apiOk(event).also {
                if (!isExpired) {
                    cacheData.put("data", requestCache.data)
                }
                it.put("data", cacheData)
            }.toString()
        } else {
            apiOk(event).also { it.put("data", JSONObject()) }.toString()
        }
    }

    /**
     * A missing or non-array cacheIds removes nothing but still reports success; each id gets its
     * own DAO lookup.
     */
    fun removeCaches(param: JSONObject, callback: ICallback) {
        val cacheIds = param.optJSONArray("cacheIds")
        if (cacheIds != null) {
            for (i in 0 until cacheIds.length()) {
                val cacheId = cacheIds.optString(i)
                getCacheDao().removeCache(cacheId)
            }
        }
        callback.onSuccess(null)
    }

    /**
     * Only an empty data field is rejected. Missing createTime and maxAge default to 0 and missing
     * ids to "", so such an entry is already expired when read back by getCache.
     */
    fun setCache(event: String, param: JSONObject, callback: ICallback) {
        val data = param.optString("data")
        if (data.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "data is invalid"))
            return
        }
        val cacheId = param.optString("cacheId")
        val createTime = param.optLong("createTime")
        val maxAge = param.optLong("maxAge")
        val ruleId = param.optString("ruleId")
        val requestCache = RequestCache(cacheId, createTime, maxAge, data, ruleId)
        getCacheDao().saveCache(requestCache)
        callback.onSuccess(null)
    }

    /**
     * Succeeds whether or not the id existed.
     */
    fun removeCache(param: JSONObject, callback: ICallback) {
        val cacheId = param.optString("cacheId")
        getCacheDao().removeCache(cacheId)
        callback.onSuccess(null)
    }

    /**
     * Clears only the current server, app and user partition that getCacheDao selects.
     */
    fun clearCache(callback: ICallback) {
        getCacheDao().clearAll()
        callback.onSuccess(null)
    }
}
