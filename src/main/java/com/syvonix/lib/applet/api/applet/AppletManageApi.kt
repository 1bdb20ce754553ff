/*
 * Serves two events that fetch, from the store's API server, the applets a user manages and the
 * version list of one applet. invoke sends each event to its request method, which reads store and
 * app config from appContext, stops with onFail when a required id is empty, signs a request
 * carrying apiServer and userId, and POSTs it as JSON through okHttpUtil. Each pending Call sits
 * in the shared requests list from enqueue until its callback ends, so onDestroy can cancel
 * whatever is still in flight. Results reach the caller through HANDLER as a JSONObject holding
 * either "data" or "errMsg".
 */
package com.syvonix.lib.applet.api.applet

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * appContext supplies the store config, the app config and the HTTP client used by both requests.
 */
class AppletManageApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {

    companion object

    // Kept separately so onDestroy can check whether any request was ever made
    private val requestsDelegate = lazy { CopyOnWriteArrayList<Call>() }

    /**
     * The list is created on first use, and add and remove can run on different threads: add on
     * the calling thread, remove on OkHttp's callback threads.
     */
    private val requests by requestsDelegate

    /**
     * These names must match the branches in invoke.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "manageAppletGetList",
            "manageAppletGetVersions"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An unknown event matches no branch, and the callback is never called.
        when (event) {
            "manageAppletGetList" -> {
                requestAppletList(param, callback)
            }
            "manageAppletGetVersions" -> {
                requestAppletVersions(param, callback)
            }
        }

    }

    /**
     * Iteration over a CopyOnWriteArrayList works on a snapshot, so a cancelled call that removes
     * itself from a callback does not disturb the loop.
     */
    override fun onDestroy() {
        if (requestsDelegate.isInitialized()) {
            requests.forEach {
                it.cancel()
            }
            requests.clear()
        }
    }

    /**
     * The appId comes from the caller's param, not from the running applet. optString yields ""
     * when the key is absent, and that value is sent as is.
     */
    private fun requestAppletVersions(param: JSONObject, callback: ICallback) {
        FLog.d(
            AppletManageApi::class.java.simpleName,
            String.format(
                "invoke event:%s, param:%s", "manageAppletGetVersions", param
            )
        )
        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        val finAppConfig = appContext.finAppConfig
        val appId = param.optString("appId")
        //版本列表需要 userId
        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            // Fails with no payload, so the caller gets no errMsg in this case.
            callback.onFail()
            return
        }
        // Ext entries are added in a fixed order: apiServer, then userId.
        val completeExt = mutableListOf<AppletInfoReqExt>()
        completeExt.add(
            AppletInfoReqExt("apiServer", finStoreConfig.apiServer)
        )
        completeExt.add(
            AppletInfoReqExt("userId", userId)
        )
        val completeExtReq = GetAppletVersionListReq(appId, completeExt)
        // The return value is ignored and the body is serialized from completeExtReq below, so
        // this call must come before gSon.toJson.
        completeExtReq.generateSign(
            finStoreConfig.sdkSecret,
            finStoreConfig.cryptType
        )
        val url = "${finStoreConfig.apiServer}/api/v1/mop/runtime/manage/ver-list"
        val response = appContext
            .okHttpUtil
            .newCall(
                Request.Builder()
                    .url(url)
                    .addCommonHeaders(
                        finStoreConfig.sdkKey,
                        finStoreConfig.fingerprint,
                        finStoreConfig.cryptType
                    )
                    .post(
                        RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            gSon.toJson(completeExtReq)
                        )
                    )
                    .build()
            )
        // Registered before enqueue so that onDestroy can cancel the call even if it has not
        // finished.
        requests.add(response)
        response.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // A transport error is reported with the generic network-error string; the
                // IOException itself is not passed on.
                HANDLER.post {
                    callback.onFail(JSONObject().apply {
                        put(
                            "errMsg", context.getString(
                                R.string.fin_applet_error_code_net_work_error
                            )
                        )
                    })
                }
                requests.remove(call)

            }

            override fun onResponse(call: Call, response: Response) {
                // ret ends up holding exactly one of "data" or "errMsg", and that key decides the
                // branch below.
                val ret = JSONObject()
                try {
                    if (response.isSuccessful) {
                        // An absent body becomes "", which JSONObject rejects with an exception;
                        // that leads to the invalid-data message in the catch block.
                        val body = response.body()?.string() ?: ""
                        ret.put("data", JSONObject(body))
                    } else {
                        // For a non-2xx status, the server's error response is turned into a
                        // localized message.
                        val res = ApiError.convert(response)
                        ret.put("errMsg", res.getErrorMsg(context))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ret.put(
                        "errMsg", context.getString(
                            R.string.fin_applet_error_code_response_data_invalid
                        )
                    )
                }

                // For example, a body of {"list":[]} reaches onSuccess as {"data":{"list":[]}}.
                HANDLER.post {
                    if (ret.has("errMsg")) {
                        callback.onFail(ret)
                    } else {
                        callback.onSuccess(ret)
                    }
                }
                // Untracking happens after the result is posted, so onDestroy can still cancel
                // until this point.
                requests.remove(call)
            }
        })
    }

    /**
     * Unlike the version request, the appId here is the running applet's, and both it and userId
     * must be non-empty.
     */
    private fun requestAppletList(param: JSONObject, callback: ICallback) {
        FLog.d(
            AppletManageApi::class.java.simpleName,
            String.format(
                "invoke event:%s, param:%s", "manageAppletGetList", param
            )
        )
        val finAppInfo = appContext.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = appContext.finAppConfig
        val appId = finAppInfo.appId
        if (appId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val completeExt = mutableListOf<AppletInfoReqExt>()
        completeExt.add(
            AppletInfoReqExt("apiServer", finStoreConfig.apiServer)
        )
        completeExt.add(
            AppletInfoReqExt("userId", userId)
        )
        // Same ext content as the version request; only the request type and endpoint differ.
        val completeExtReq = GetUserManageAppletListReq(appId, completeExt)
        completeExtReq.generateSign(
            finStoreConfig.sdkSecret,
            finStoreConfig.cryptType
        )
        // The endpoint is built directly on the apiServer value, which is also sent as an ext
        // entry.
        val url = "${finStoreConfig.apiServer}/api/v1/mop/runtime/manage/app-list"
        val response = appContext
            .okHttpUtil
            .newCall(
                Request.Builder()
                    .url(url)
                    .addCommonHeaders(
                        finStoreConfig.sdkKey,
                        finStoreConfig.fingerprint,
                        finStoreConfig.cryptType
                    )
                    .post(
                        RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            gSon.toJson(completeExtReq)
                        )
                    )
                    .build()
            )
        // Tracked for cancellation in the same way as the version request.
        requests.add(response)
        response.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                HANDLER.post {
                    callback.onFail(JSONObject().apply {
                        put(
                            "errMsg", context.getString(
                                R.string.fin_applet_error_code_net_work_error
                            )
                        )
                    })
                }
                requests.remove(call)

            }

            // The response handling matches requestAppletVersions: "data" on success, "errMsg" on
            // an HTTP or parse failure.
            override fun onResponse(call: Call, response: Response) {
                val ret = JSONObject()
                try {
                    if (response.isSuccessful) {
                        val body = response.body()?.string() ?: ""
                        ret.put("data", JSONObject(body))
                    } else {
                        val res = ApiError.convert(response)
                        ret.put("errMsg", res.getErrorMsg(context))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ret.put(
                        "errMsg", context.getString(
                            R.string.fin_applet_error_code_response_data_invalid
                        )
                    )
                }

                HANDLER.post {
                    if (ret.has("errMsg")) {
                        callback.onFail(ret)
                    } else {
                        callback.onSuccess(ret)
                    }
                }
                requests.remove(call)
            }
        })
    }


}
