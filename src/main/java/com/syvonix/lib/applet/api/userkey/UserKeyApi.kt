/*
 * Serves getLatestUserKey by returning an encryption key, IV, version and expiry time as JSON. A
 * key received earlier is kept in an instance field and reused until its expireTime is no longer
 * later than the current epoch milliseconds. On a cache miss, the key comes over AIDL when the
 * applet's request type is LOCAL_INTERFACE, and otherwise from a signed REST request built by
 * CryptoRequestFactory. Both paths call the same local helpers: storeKey caches the key and then
 * replies, while onKeyError replies through fail with the code and message. A call made while a
 * request is still pending finds no cache and starts another request.
 */
package com.syvonix.lib.applet.api.userkey

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.json.JSONObject

/**
 * 获取用户加密密钥相关 API
 *
 */
class UserKeyApi(context: Context, private val apiListener: ApiListener) :
    BaseApi(context) {

    /**
     * This field holds the last key obtained, shared by every call on this instance, and stays
     * null until the first successful load.
     */
    private var cryptoKey: UserCryptoKey? = null
    override fun apis(): Array<String> {
        return arrayOf(API_GET_LATEST_USER_KEY)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_LATEST_USER_KEY -> getLatestUserKey(callback)
            else -> {
            }
        }
    }

    private fun getLatestUserKey(callback: ICallback) {
        // These local functions capture the caller's callback, so each request answers only its
        // own caller even when several are in flight.
        fun onKeyLoaded(key: UserCryptoKey) {
            FLog.d(INNER_API_TAG, "getLatestUserKey onSuccess")
            callback.onSuccess(
                JSONObject()
                    .put("encryptKey", key.encryptKey)
                    .put("iv", key.iv)
                    .put("version", key.version)
                    .put("expireTime", key.expireTime)
            )
        }

        // The failure text is the code followed by the message, for example "-1 null" when no
        // message is given.
        fun onKeyError(errorCode: Int, errorMessage: String?) {
            FLog.d(INNER_API_TAG, "getLatestUserKey onFailure $errorCode $errorMessage")
            callback.fail("$errorCode $errorMessage")
        }

        // The key is cached before the reply is sent, so any call made during or after the reply
        // can be served from the cache.
        fun storeKey(key: UserCryptoKey) {
            cryptoKey = key
            onKeyLoaded(key)
        }

        // 缓存的密钥未过期时直接返回
        cryptoKey?.let { key ->
            if (key.expireTime > System.currentTimeMillis()) {
                // For example, a key whose expireTime is 5000 ms later than the current time is
                // returned at once with no request.
                onKeyLoaded(key)
                return
            }
        }

        val finAppInfo = apiListener
            .appContext
            .finAppInfo

        // 本地接口模式下通过 AIDL 获取
        if (finAppInfo.requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name) {
            // The whole app info is sent as JSON, and the returned string must parse into
            // UserCryptoKey to be cached.
            apiListener.invokeAidlServerApi("getLatestUserKey", { aidl ->
                aidl.request(
                    gSon.toJson(finAppInfo),
                    object : IpcCallback.IpcCallbackListener() {
                        override fun onError(code: Int, message: String?) {
                            onKeyError(code, message)
                        }

                        override fun onResult(result: String) {
                            storeKey(gSon.fromJson(result, UserCryptoKey::class.java))
                        }

                        override fun onCancel() {
                            // A cancelled IPC call is reported as code -1 with the message
                            // "Canceled".
                            onKeyError(-1, "Canceled")
                        }
                    }
                )
            })
            // This return keeps the REST path from also running in local interface mode.
            return
        }

        val clientInfo: FinStoreConfig = finAppInfo.finStoreConfig
        val storeApi = CryptoRequestFactory.create()
        // The store config goes as a JSON string, and the request body is signed with the store's
        // sdkSecret and cryptType before it is sent.
        storeApi.getLatestUserKey(
            gSon.toJson(clientInfo),
            UserCryptoKeyReq(finAppInfo.appId, apiListener.appContext.finAppConfig.userId).apply {
                generateSign(clientInfo.sdkSecret, clientInfo.cryptType)
            }
        ).enqueue(object : ApiCallback<ApiResponse<UserCryptoKeyResp>> {
            override fun onFailure(call: ApiCall<ApiResponse<UserCryptoKeyResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                // Transport failures lose their cause in the reply, and the caller sees "-1 null".
                onKeyError(-1, null)
            }

            override fun onResponse(
                call: ApiCall<ApiResponse<UserCryptoKeyResp>>,
                response: ApiResponseWrapper<ApiResponse<UserCryptoKeyResp>>
            ) {
                if (response.isSuccessful()) {
                    // A successful response whose data is null is reported as "-1
                    // UserCryptoKeyResp is null" rather than cached.
                    response.body()!!.data?.let {
                        storeKey(
                            UserCryptoKey(
                                it.encryptKey,
                                it.iv,
                                it.version,
                                it.expireTime
                            )
                        )
                    } ?: onKeyError(-1, "UserCryptoKeyResp is null")
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    // The error code comes from ApiError's local mapping for this context, and the
                    // reply carries errorMsg.
                    ApiError.convert(response).let {
                        Throwable(it.errorMsg.ifBlank { it.bodyError })
                        onKeyError(it.getErrorLocalCode(context), it.errorMsg)
                    }
                }
            }
        })
    }

    companion object {
        /**
         * The event name is both the value listed by apis() and the one matched in invoke, so the
         * two must stay the same.
         */
        private const val API_GET_LATEST_USER_KEY = "getLatestUserKey"
        private const val INNER_API_TAG = "InnerApi"
    }
}
