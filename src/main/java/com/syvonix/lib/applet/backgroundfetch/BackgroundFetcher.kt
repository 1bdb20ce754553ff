/*
 * Fetches data for applets over HTTP, either once when an applet launches or on a repeating
 * schedule, saves each successful response in a per-applet store and forwards it to the applet as
 * an "onBackgroundFetchData" event. Both startPreFetch and startPeriodicFetch go through
 * fetchData, which builds the query string, then requestFetchData, which runs the call
 * asynchronously on the lazily built OkHttp client. The periodic path first reduces stored applets
 * to one record per id, then lets canFetchPeriodicData decide from the age of the cached periodic
 * record. Pre-fetch results go to the home activity on its UI thread; periodic results go over
 * IPC, only when the applet has a running service.
 */
package com.syvonix.lib.applet.backgroundfetch

import android.app.Application
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.store.BackgroundFetchDataStore
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IPCFinAppService
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.ipc.IpcEventDispatcher
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.PeriodicTaskScheduler
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class BackgroundFetcher {

    companion object {
        private const val TAG = "BackgroundFetchInitializer"
        /**
         * Fetch types are stored in BackgroundFetchData and also pick the store record and the
         * extra query parameters in fetchData.
         */
        private const val BACKGROUND_FETCH_TYPE_PRE = "pre"
        private const val BACKGROUND_FETCH_TYPE_PERIODIC = "periodic"
    }

    /**
     * Built on first use, so the logging interceptor reflects isDebugMode at that moment only;
     * later config changes do not affect it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(isDebugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * Inside the applet process the applet-side config is read, elsewhere the client config; null
     * when the chosen config is absent.
     */
    private fun getIsDebugModeFromBundle(): Boolean? {
        if (FinAppEnv.isAppletProcess()) return FinAppEnv.finAppConfig?.isDebugMode
        return FinAppClient.finAppConfig?.isDebugMode
    }

    /**
     * Falls back to false when no config is available.
     */
    private val isDebugMode: Boolean
        get() = getIsDebugModeFromBundle() ?: false

    /**
     * 轮询获取离线数据
     */
    fun startPeriodicFetch(period: Int, application: Application) {
        // period is in hours, as canFetchPeriodicData multiplies it by 60 * 60 * 1000; zero turns
        // periodic fetching off.
        if (period == 0) return
        // Each run rescans all applets, passing 0 and 10 * 60 * 1000 = 600000 ms to the scheduler,
        // so a due applet waits for the next run rather than being fetched at its exact deadline.
        PeriodicTaskScheduler.schedule({ count, _ ->
            //获取使用的applet
            val usedApplets = getUsedApplets(application)
            FLog.d(TAG, "executeGetPeriodicFetchDataTask: $count ; usedApplets = ${usedApplets.size}")

            usedApplets.forEach usedApplets@{ applet ->

                val url = applet.backgroundFetchUrl
                // URLUtil.isNetworkUrl is false for null and for anything but http or https, so
                // such applets are skipped.
                if (!URLUtil.isNetworkUrl(url)) return@usedApplets
                val apiUrl = applet.apiUrl.orEmpty()
                val appId = applet.id
                // userId may be null; it is part of the store key, so it must match the one
                // canFetchPeriodicData uses.
                val userId = FinAppClient.finAppConfig?.userId

                // On first sight of an applet this only seeds a periodic record and returns false,
                // so no fetch happens in that run.
                if (canFetchPeriodicData(applet, application, period)) {
                    FLog.d(
                        TAG,
                        "executeGetPeriodicFetchDataTask: apiUrl: $apiUrl ; appId: $appId ; userId: $userId"
                    )
                    fetchData(
                        url,
                        BACKGROUND_FETCH_TYPE_PERIODIC,
                        apiUrl,
                        appId,
                        userId,
                        application,
                        null,
                        object : FinSimpleCallback<BackgroundFetchData>() {
                            override fun onSuccess(result: BackgroundFetchData) {
                                super.onSuccess(result)
                                // Without a live applet service the data is still saved by
                                // requestFetchData, but no event is sent.
                                val appService = IPCFinAppService.getAppService(appId)
                                if (appService != null) {

                                    // Start params come only from a running applet; a null value
                                    // passed to JSONObject.put removes that key instead of writing
                                    // null.
                                    val params = FinAppClient.appletApiManager.getAppletInfoFromRunning(appId)?.startParams
                                    val data = JSONObject()
                                        .put("fetchType", result.fetchType)
                                        .put("fetchedData", result.fetchedData)
                                        .put("timeStamp", result.timeStamp)
                                        .put("path", params?.pageURL)
                                        .put("query", params?.launchParams)
                                        .put("scene", params?.scene)
                                    // All outcomes of the IPC delivery are ignored, so a failed
                                    // delivery is neither retried nor logged.
                                    IpcEventDispatcher.subscribeHandler(
                                        appService,
                                        "onBackgroundFetchData",
                                        data.toString(),
                                        0,
                                        object : IpcCallback.IpcCallbackListener() {
                                            override fun onFailure(code: Int, message: String?) {}

                                            override fun onSuccess(result: String?) {}

                                            override fun onCancel() {}
                                        })
                                }
                            }
                        })
                }
            }
        }, 0L, 10 * 60 * 1000L)
    }

    /**
     * 预获取离线数据
     */
    fun startPreFetch(appInfo: FinAppInfo, userId: String, activity: FinAppHomeActivity) {
        // A null or non-network preFetchUrl makes fetchData return without calling the callback.
        val url = appInfo.preFetchUrl
        val apiUrl = appInfo.finStoreConfig.apiServer
        val appId = appInfo.appId
        FLog.d(TAG, "executeGetPreFetchData: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        val application = activity.application
        fetchData(
            url,
            BACKGROUND_FETCH_TYPE_PRE,
            apiUrl,
            appId,
            userId,
            application,
            appInfo,
            object : FinSimpleCallback<BackgroundFetchData>() {
                override fun onSuccess(result: BackgroundFetchData) {
                    super.onSuccess(result)
                    // The response arrives later on an OkHttp thread, so the activity may already
                    // be closing.
                    if (activity.isFinishing || activity.isDestroyed) return
                    val data = JSONObject()
                        .put("fetchType", result.fetchType)
                        .put("fetchedData", result.fetchedData)
                        .put("timeStamp", result.timeStamp)
                        .put("path", appInfo.startParams?.pageURL)
                        .put("query", appInfo.startParams?.launchParams)
                        .put("scene", appInfo.startParams?.scene)
                    // subscribeHandler is invoked on the UI thread because the callback runs on a
                    // background thread.
                    activity.runOnUiThread {
                        activity.subscribeHandler("onBackgroundFetchData", data.toString(), 0, null)
                    }
                }
            })
    }

    /**
     * 获取离线数据
     */
    private fun fetchData(
        url: String?,
        type: String,
        apiUrl: String,
        appId: String,
        userId: String?,
        application: Application,
        appInfo: FinAppInfo?,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        FLog.d(TAG, "executeFetchData: $url ; $type ; $appId ; $apiUrl")
        try {
            // Returns silently; the callback is never called in this case.
            if (!URLUtil.isNetworkUrl(url)) return
            val dcsMgr = DomainCrtStoreManager.getInstance(application)
            val api = dcsMgr.getBackgroundFetchDataStore(apiUrl, appId, userId)
            // A token is read from a record saved under the fetch type "token" in the same store,
            // keyed by apiUrl, appId and userId.
            val token = api.getByFetchType("token")?.token

            // url cannot be null here because isNetworkUrl returned true. If HttpUrl.parse fails,
            // builder stays null and the string "null" reaches Request.Builder, which throws; the
            // catch below logs it.
            val httpUrl = HttpUrl.parse(url!!)
            val builder = httpUrl?.newBuilder()
            builder?.apply {
                addQueryParameter("appid", appId)
                if (!token.isNullOrEmpty()) {
                    addQueryParameter("token", token)
                }
                // Example for a pre fetch:
                // base?appid=A&token=T&timestamp=1700000000000&path=P&scene=S, with each optional
                // parameter left out when empty.
                addQueryParameter("timestamp", System.currentTimeMillis().toString())
                // Only pre fetches carry the launch context; periodic requests send appid, token
                // and timestamp only.
                if (type == BACKGROUND_FETCH_TYPE_PRE) {
                    val pageURL = appInfo?.startParams?.pageURL
                    val launchParams = appInfo?.startParams?.launchParams
                    val scene = appInfo?.startParams?.scene
                    val appVersion = appInfo?.appVersion
                    if (!pageURL.isNullOrEmpty()) {
                        addQueryParameter("path", pageURL)
                    }
                    if (!launchParams.isNullOrEmpty()) {
                        addQueryParameter("query", launchParams)
                    }
                    if (!scene.isNullOrEmpty()) {
                        addQueryParameter("scene", scene)
                    }
                    if (!appVersion.isNullOrEmpty()) {
                        addQueryParameter("customMiniprogramVersion", appVersion)
                    }
                }
            }
            requestFetchData(builder?.build().toString(), type, api, callback)

        } catch (e: Exception) {
            // Any exception, including from store access, is logged and swallowed without
            // notifying the callback.
            FLog.e(TAG, "executeGetPreFetchData: ", e)
        }
    }

    private fun requestFetchData(
        url: String,
        type: String,
        api: BackgroundFetchDataStore,
        callback: FinCallback<BackgroundFetchData>?
    ) {
        val request = Request.Builder()
            .url(url)
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(TAG, "requestFetchData onFailure: ", e)
                // Network failures reach the callback as code 9000 with the exception message, or
                // an empty string.
                callback?.onError(9000, e.message ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()
                // The body is read as a string before the status is checked, so it is consumed
                // even for error responses.
                val fetchedData = responseBody?.string()
                FLog.d(TAG, "requestFetchData onResponse: $fetchedData")
                // Non-2xx responses are neither saved nor reported; the callback receives nothing.
                if (response.isSuccessful) {
                    val backgroundFetchData = BackgroundFetchData(
                        type,
                        fetchedData
                    )
                    // Saved before the callback runs; for the periodic type this is the record
                    // whose timeStamp canFetchPeriodicData later measures against.
                    api.save(backgroundFetchData)
                    callback?.onSuccess(backgroundFetchData)
                }
            }
        })
    }

    private fun getUsedApplets(application: Application): List<FinApplet> {
        val dcsMgr = DomainCrtStoreManager.getInstance(application)
        //同一个appId有多条记录时取最近使用的那条
        val appletMgr = dcsMgr.getAppletStore().getAllApplets()?.groupBy { it.id }
            ?.map {
                if (it.value.size == 1)
                    it.value[0]
                else {
                    // Example: records for id "a" with timeLastUsed 100 and 200 reduce to the one
                    // with 200. groupBy never yields an empty group, so the fallback to the first
                    // element is not reached in practice.
                    it.value.maxBy { applet -> applet.timeLastUsed } ?: it.value[0]
                }
            }
        // A null applet list from the store becomes an empty list, so the periodic run does
        // nothing.
        return appletMgr ?: emptyList()
    }

    /**
     * True only when a periodic record already exists and is at least period hours old.
     */
    private fun canFetchPeriodicData(
        applet: FinApplet,
        application: Application,
        period: Int
    ): Boolean {
        val apiUrl = applet.apiUrl
        val appId = applet.id
        val userId = FinAppClient.finAppConfig?.userId
        val dcsMgr = DomainCrtStoreManager.getInstance(application)
        val api = dcsMgr.getBackgroundFetchDataStore(apiUrl, appId, userId)
        val periodicData = api.getByFetchType(
            BACKGROUND_FETCH_TYPE_PERIODIC
        )
        FLog.d(
            TAG,
            "canGetPeriodicFetchData periodicData = ${gSon.toJson(periodicData)}"
        )
        //没有缓存就先存一条记录
        if (periodicData == null) {
            // Seeds the record so that the age check has a starting point on later runs.
            api.save(
                BackgroundFetchData(
                    BACKGROUND_FETCH_TYPE_PERIODIC
                )
            )
        } else {
            val currentTime = System.currentTimeMillis()
            val delta = currentTime - periodicData.timeStamp
            // Example: period 2 gives 2 * 60 * 60 * 1000 = 7,200,000 ms; a record saved three
            // hours ago has delta 10,800,000, so a fetch is allowed.
            if (delta >= period * 60 * 60 * 1000) {
                return true
            }
        }
        return false
    }

}
