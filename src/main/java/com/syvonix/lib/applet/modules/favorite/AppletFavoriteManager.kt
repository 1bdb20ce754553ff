/*
 * Keeps a process-wide, in-memory cache of favorite states per user and applet, and calls the
 * applet store API to read, add and remove favorites. Each request sends the store config as JSON
 * and is answered asynchronously. On success, the callbacks replace any cached entry for the same
 * user and applet pair, then call the caller's success or error lambda. isFavorite only reads that
 * cache, so it returns null until refreshFavoriteState, addFavorite or removeFavoriteById has
 * stored an entry. Offline stores and apps whose type is not "release" are skipped: refresh
 * returns silently, while add and remove report onError.
 */
package com.syvonix.lib.applet.modules.favorite

import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.favorite.model.AppletFavoriteBean
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

import java.util.Vector

class AppletFavoriteManager private constructor(){


    companion object {
        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first accesses still build a
         * single manager.
         */
        private val lazyInstance:Lazy<AppletFavoriteManager> = lazy {
            AppletFavoriteManager()
        }

        val instance: AppletFavoriteManager by lazyInstance
    }

    /**
     * Vector synchronizes each single call. Every writer removes the old bean before adding the
     * new one, so the cache holds at most one entry per user and applet pair. Entries are never
     * evicted.
     */
    private val favorites = Vector<AppletFavoriteBean>()

    /**
     * This is a linear scan. A null id returns null without scanning, so callers that lack an id
     * never see a cached state.
     */
    private fun findFavorite(userId: String?, appId: String?): AppletFavoriteBean? {
        if (userId == null || appId == null) {
            return null
        }
        for (item in favorites) {
            if (item.userId == userId && item.appId == appId) {
                return item
            }
        }
        return null
    }

    /**
     * Null means "unknown", which is different from a cached false. For example, before any
     * request this returns null, and after a successful removeFavoriteById it returns false.
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        val favorite = findFavorite(userId, appId) ?: return null
        return favorite.state
    }

    /**
     * Takes no callbacks; the only effect of a successful response is the cache update. It returns
     * early when the store is offline, the app type is not "release", the favorite menu is hidden,
     * or either id is empty.
     */
    fun refreshFavoriteState(appContext: FinAppContext) {
        if (appContext.finAppInfo.finStoreConfig.isOffline) {
            return
        }
        if (appContext.finAppInfo.appType == "release") {
            // A null id becomes an empty string, so the isNotEmpty check below drops the request.
            val userId: String = appContext.finAppConfig.userId ?: ""
            val appId: String = appContext.appId ?: ""
            val uiCfg: FinAppConfig.UIConfig = appContext.finAppConfig.uiConfig

            if (uiCfg.isHideFavoriteMenu) {
                // 如果隐藏收藏菜单，不去刷新收藏状态
                return
            }

            if (userId.isNotEmpty() && appId.isNotEmpty()) {
                val storeConfig: FinStoreConfig = appContext.finAppInfo.finStoreConfig
                CryptoRequestFactory.getAppletStoreApi().requestAppletFavoriteState(
                        gSon.toJson(storeConfig), appId, userId)
                        .enqueue(object : ApiCallback<ApiResponse<AppletFavoriteStateResp>> {
                            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                                t.localizedMessage
                            }

                            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateResp>>,
                                                    response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateResp>>) {
                                if (response.isSuccessful()) {
                                    // A successful response whose data is null leaves the cache
                                    // untouched.
                                    val resp = (response.body() as ApiResponse<AppletFavoriteStateResp>).data ?: return
                                    val state = resp.isFavorite
                                    val fav = AppletFavoriteBean(userId, appId, state)
                                    // Removing the old bean before adding the new one keeps a
                                    // single entry per pair, so findFavorite cannot return a stale
                                    // earlier bean.
                                    val old = findFavorite(userId, appId)
                                    if (old != null) {
                                        favorites.remove(old)
                                    }
                                    favorites.add(fav)
                                } else {
                                    FLog.d("RestUtil", "response is not successful:${response}")
                                    val apiError = ApiError.convert(response)
                                    // Uses the server's errorMsg, falling back to bodyError when
                                    // errorMsg is blank.
                                    val msg = if (apiError.errorMsg.isNotBlank()) {
                                        apiError.errorMsg
                                    } else {
                                        apiError.bodyError
                                    }
                                    Throwable(msg).localizedMessage
                                }
                            }
                        }

                        )

            }
        }
    }

    /**
     * Uses the context's own applet id. A null id becomes empty and ends in onError without a
     * request.
     */
    fun removeFavorite(appContext: FinAppContext, onSuccess: () -> Unit, onError: () -> Unit) {
        val appId: String = appContext.appId ?: ""
        removeFavoriteById(appId, appContext, onSuccess, onError)
    }

    /**
     * Removes any given applet id for the context's user. The guards run in order, and each one
     * calls onError synchronously before any request is sent.
     */
    fun removeFavoriteById(appId: String, appContext: FinAppContext, onSuccess: () -> Unit, onError: () -> Unit) {
        if(appContext.finAppInfo.finStoreConfig.isOffline) {
            onError()
            return
        }
        if (appContext.finAppInfo.appType != "release") {
            onError()
            return
        }
        val userId: String = appContext.finAppConfig.userId ?: ""
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }
        val storeConfig: FinStoreConfig = appContext.finAppInfo.finStoreConfig
        val body = AppletFavoriteStateChangeReq(appId, userId)
        CryptoRequestFactory.getAppletStoreApi().deleteFavoriteApplet(gSon.toJson(storeConfig), body).enqueue(object: ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>>{
            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {
                if (response.isSuccessful()) {
                    // The body's contents are not read; success depends only on
                    // response.isSuccessful().
                    response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    //更新收藏状态
                    val fav = AppletFavoriteBean(userId, appId, false)
                    val old = findFavorite(userId, appId)
                    old?.let { favorites.remove(it) }
                    favorites.add(fav)
                    onSuccess()
                } else {
                    FLog.d("RestUtil", "response is not successful:${response}")
                    val apiError = ApiError.convert(response)
                    val msg = if (apiError.errorMsg.isNotBlank()) {
                        apiError.errorMsg
                    } else {
                        apiError.bodyError
                    }
                    // Network failures and unsuccessful responses both end in onError, which
                    // receives no details.
                    Throwable(msg).localizedMessage
                    onError()
                }
            }

            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                t.localizedMessage
                onError()
            }

        })

    }

    /**
     * Only an empty user id is rejected here; the offline flag and the app type are not consulted.
     * The nullable page and pageSize are passed through as given, and the returned list is not
     * cached.
     */
    fun getFavoriteAppletList(appContext: FinAppContext, page: Int?, pageSize: Int?, onSuccess: (FavoriteAppletListResp?) -> Unit, onError: () -> Unit) {
        val userId: String = appContext.finAppConfig.userId ?: ""
        if (userId.isEmpty()) {
            onError()
            return
        }
        val storeConfig: FinStoreConfig = appContext.finAppInfo.finStoreConfig
        CryptoRequestFactory.getAppletStoreApi().requestFavoriteAppletList(
            gSon.toJson(storeConfig), userId, page, pageSize)
            .enqueue(FavoriteListCallback(onSuccess, onError))
    }

    /**
     * Applies the same guards as removeFavoriteById, but always uses the context's own applet id.
     */
    fun addFavorite(appContext: FinAppContext, onSuccess: () -> Unit, onError: () -> Unit) {
        if(appContext.finAppInfo.finStoreConfig.isOffline) {
            onError()
            return
        }
        if (appContext.finAppInfo.appType != "release") {
            onError()
            return
        }
        val userId: String = appContext.finAppConfig.userId ?: ""
        val appId: String = appContext.appId ?: ""
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }
        val storeConfig: FinStoreConfig = appContext.finAppInfo.finStoreConfig
        val body = AppletFavoriteStateChangeReq(appId, userId)
        CryptoRequestFactory.getAppletStoreApi().addFavoriteApplet(gSon.toJson(storeConfig), body).enqueue(object: ApiCallback<ApiResponse<AppletFavoriteStateChangeResp>>{
            override fun onResponse(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, response: ApiResponseWrapper<ApiResponse<AppletFavoriteStateChangeResp>>) {
                if (response.isSuccessful()) {
                    response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                    // The server's response is not read for the new state; success alone makes the
                    // cached state true.
                    val state = true
                    val fav = AppletFavoriteBean(userId, appId, state)
                    val old = findFavorite(userId, appId)
                    old?.let { favorites.remove(it) }
                    favorites.add(fav)
                    onSuccess()
                } else {
                    FLog.d("RestUtil", "response is not successful:${response}")
                    val apiError = ApiError.convert(response)
                    val msg = if (apiError.errorMsg.isNotBlank()) {
                        apiError.errorMsg
                    } else {
                        apiError.bodyError
                    }
                    Throwable(msg).localizedMessage
                    onError()
                }
            }

            // A transport failure never changes the cache, so any earlier cached state stays as it
            // was.
            override fun onFailure(call: ApiCall<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                t.localizedMessage
                onError()
            }

        })

    }

}
