/*
 * Resolves an applet's metadata into a FinApplet, either through a locally configured handler or
 * through a Retrofit request to the store's apiServer, and hands the result to caller-supplied
 * onSuccess/onError lambdas. The request path depends on finStoreConfig.encryptServerData.
 * Encrypted requests carry a fresh random uuid, and the response is accepted only if the decrypted
 * payload echoes that uuid. Every network request goes through enqueueEncryptedCall or
 * enqueuePlainCall into a callback class. That callback falls back to the caller's fallbackApplet
 * when the response has no data, fills in a missing sequence, and copies the response hashcode. On
 * any failure the callback reports the error first and then calls recordReleaseEvent.
 */
package com.syvonix.lib.applet.appinfo

import android.app.Application

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.convert.toFinStoreApp
import com.syvonix.lib.applet.convert.LocalAppletHandlerLoader
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.formatText
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.ifNull
import com.syvonix.lib.applet.modules.ext.isNullOrEqual
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Holds the Application and both configs for its whole life; the nested callbacks read
 * finStoreConfig, application and openDatabase through their loader reference, so those members
 * must stay reachable from them.
 */
class AppletInfoLoader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * A DomainCrtStoreManager is fetched on each call rather than cached; its getDomainCrtCache()
     * result is handed to every toFinApplet conversion below.
     */
    private fun openDatabase() = DomainCrtStoreManager.getInstance(application)

    /**
     * Fetches applet info by codeId, which is sent as the second AppletInfoReq argument. The
     * fallback applet's hashcode goes in the request and may be null when there is no fallback.
     * appType is sent as the last AppletInfoReq argument. The result arrives asynchronously
     * through the enqueued call, not as a return value.
     */
    fun fetchAppletInfo(
        codeId: String,
        sequence: Int?,
        appType: String,
        mopQrCodeSign: String,
        fallbackApplet: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The same flag is checked again in fetchAppletByVersion, so both entry points switch
        // between the encrypted and plain request factories in the same way.
        val encryptServerData = finStoreConfig.encryptServerData
        if (encryptServerData) {
            // This uuid is used twice: it is set on the request and also given to
            // enqueueEncryptedCall, where the callback compares it with the uuid in the decrypted
            // response.
            val uuid = UUID.randomUUID().toString()
            val requestImp = CryptoRequestFactory.encrypted()
            val finStoreConfigJson = gSon.toJson(finStoreConfig)
            val request = requestImp.getAppletBuildInfo(
                finStoreConfigJson,
                deviceId,
                fallbackApplet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    finStoreConfig.apiServer,
                    codeId,
                    emptyList(),
                    listOf(
                        AppletInfoReqExt("userId", finAppConfig.userId)
                    ),
                    appType // 往服务端透传版本类型
                ).also { req ->
                    req.uuid = uuid
                    // The signature is generated inside also, after uuid has been assigned, so the
                    // request is signed with its uuid already in place.
                    req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
            )
            enqueueEncryptedCall(
                codeId,
                appType,
                sequence,
                fallbackApplet,
                request,
                uuid,
                onSuccess,
                onError
            )
        } else {
            // The plain branch builds the same AppletInfoReq but sets no uuid. The response is
            // then read without decryption or uuid comparison.
            val requestImp = CryptoRequestFactory.plain()
            val finStoreConfigJson = gSon.toJson(finStoreConfig)
            val request = requestImp.getAppletBuildInfoPlain(
                finStoreConfigJson,
                deviceId,
                fallbackApplet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    finStoreConfig.apiServer,
                    codeId,
                    emptyList(),
                    listOf(
                        AppletInfoReqExt("userId", finAppConfig.userId)
                    ),
                    appType
                ).also { req ->
                    req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                })
            // codeId is passed in the appId slot, so error events recorded by the callback name
            // the codeId.
            enqueuePlainCall(codeId, appType, sequence, fallbackApplet, request, onSuccess, onError)
        }
    }

    /**
     * Asks the handler class named by finAppConfig.localInterfaceAppletHandlerClass for applet
     * info instead of calling the server. When await is true, the caller's thread blocks until the
     * handler reports success or error. The only call shown passes false, so that call returns
     * without waiting.
     */
    private fun fetchLocalApplet(
        appId: String,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit,
        await: Boolean
    ) {
        // If no handler can be loaded, the method reports error 13021 and returns before any latch
        // or request is created, so an await never waits on a handler that does not exist.
        val handler =
            LocalAppletHandlerLoader.loadHandler(finAppConfig.localInterfaceAppletHandlerClass)
        if (handler == null) {
            onError.invoke(
                ApiError.withError(
                    application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                    13021
                )
            )
            return
        }

        // The count is one because exactly one of onSuccess or onError is expected from the
        // handler, and both of them count down.
        val countDownLatch = CountDownLatch(1)

        val apiServer = finStoreConfig.apiServer
        val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
        // A blank appType leaves request.appType untouched; only a non-blank value is parsed
        // through FinAppletType.parse.
        if (appType.isNotBlank()) {
            request.appType = FinAppletType.parse(appType)
        }
        request.extraData = extraData
        request.startParams = startParams

        handler.getAppletInfo(
            application,
            request,
            object : FinCallback<FetchAppletInfo> {
                override fun onSuccess(result: FetchAppletInfo) {
                    val fetchAppletInfo = toFinStoreApp(result)
                    // The applet is tagged with the LOCAL_INTERFACE type name and keeps the
                    // caller's extraData. It gets a null hashcode because no server response is
                    // involved.
                    val app = fetchAppletInfo.toFinApplet(
                        IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                        openDatabase().getDomainCrtCache(),
                        appType,
                        apiServer,
                        extraData,
                        null
                    )
                    // onSuccess runs before countDown, so an awaiting caller resumes only after
                    // the success lambda has finished.
                    onSuccess.invoke(app)
                    countDownLatch.countDown()
                }

                override fun onError(statusCode: Int, error: String?) {
                    // A null handler message becomes an empty string, and the handler's statusCode
                    // is used both as the ApiError code and as its httpStatusCode.
                    val apiError = ApiError.withError(error ?: "", statusCode)
                    apiError.httpStatusCode = statusCode
                    onError.invoke(apiError)
                    countDownLatch.countDown()
                }

                // Progress reports from the handler are ignored.
                override fun onProgress(percent: Int, message: String?) {
                }
            }
        )

        if (await) {
            countDownLatch.await()
        }
    }

    /**
     * 获取小程序信息：本地接口、指定版本或灰度规则对应的小程序
     */
    fun fetchAppletByVersion(
        localInterfaceType: Boolean,
        appId: String,
        appType: String,
        sequence: Int?,
        fallbackApplet: FinApplet?,
        grayRules: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The local-interface route skips the version and gray-rule requests entirely and passes
        // await = false.
        if (localInterfaceType) {
            fetchLocalApplet(appId, appType, startParams, extraData, onSuccess, onError, false)
            return
        }
        // The specific-version route is taken only for "review" with a sequence that is neither
        // null nor 0. Every other combination, including "review" with a null or 0 sequence, uses
        // the gray-rule route below.
        if (appType == "review" && !sequence.isNullOrEqual(0)) {
            // 获取指定版本号的小程序
            val encryptServerData = finStoreConfig.encryptServerData
            if (encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                val requestImp = CryptoRequestFactory.encrypted()
                val finStoreConfigJson = gSon.toJson(finStoreConfig)
                val useDeviceId = deviceId
                // The sequence!! below depends on the check above, which has already excluded a
                // null sequence on this path.
                val request = requestImp.getAppletVersionInfo(
                    finStoreConfigJson,
                    useDeviceId,
                    AppletInfoVersionReq(
                        appId,
                        sequence!!,//有一个拦截了
                        finAppConfig.userId
                    ).also {
                        it.uuid = uuid
                        it.generateSign(
                            finStoreConfig.sdkSecret,
                            finStoreConfig.cryptType
                        )
                    }
                )
                // The version response comes back in the same EncryptInfo<FinStoreApp> shape as in
                // fetchAppletInfo, so the same callback path handles it.
                enqueueEncryptedCall(
                    appId,
                    appType,
                    sequence,
                    fallbackApplet,
                    request,
                    uuid,
                    onSuccess,
                    onError
                )

            } else {
                val requestImp = CryptoRequestFactory.plain()
                val finStoreConfigJson = gSon.toJson(finStoreConfig)
                val useDeviceId = deviceId
                // The plain version request passes appId and sequence as bare arguments. It builds
                // no signed request body, and unlike the other requests it does not send the
                // fallback applet's hashcode.
                val request = requestImp.getAppletInfo(
                    finStoreConfigJson,
                    useDeviceId,
                    appId,
                    sequence!!
                )
                enqueuePlainCall(
                    appId,
                    appType,
                    sequence,
                    fallbackApplet,
                    request,
                    onSuccess,
                    onError
                )
            }
        } else {     // 获取灰度规则对应的小程序
            // A null grayRules is sent as an empty list. Both the encrypted and plain gray
            // requests include the fallback applet's hashcode.
            val encryptServerData = finStoreConfig.encryptServerData
            if (encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                val requestImp = CryptoRequestFactory.encrypted()
                val finStoreConfigJson = gSon.toJson(finStoreConfig)
                val useDeviceId = deviceId
                val request = requestImp.getGrayAppletVersion(
                    finStoreConfigJson,
                    useDeviceId,
                    fallbackApplet?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        grayRules ?: emptyList(),
                        Exp()
                    ).also {
                        it.uuid = uuid
                        // The encrypted gray request is signed with generateSignV2, while the
                        // plain gray request further down uses generateSign.
                        it.generateSignV2(
                            finStoreConfig.sdkSecret,
                            finStoreConfig.cryptType
                        )
                    }
                )
                enqueueEncryptedCall(
                    appId,
                    appType,
                    sequence,
                    fallbackApplet,
                    request,
                    uuid,
                    onSuccess,
                    onError
                )
            } else {
                val requestImp = CryptoRequestFactory.plain()
                val finStoreConfigJson = gSon.toJson(finStoreConfig)
                val useDeviceId = deviceId
                val request = requestImp.getGrayAppletVersionPlain(
                    finStoreConfigJson,
                    useDeviceId,
                    fallbackApplet?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        grayRules ?: emptyList(),
                        Exp()
                    ).also {
                        it.generateSign(
                            finStoreConfig.sdkSecret,
                            finStoreConfig.cryptType
                        )
                    }
                )
                enqueuePlainCall(
                    appId,
                    appType,
                    sequence,
                    fallbackApplet,
                    request,
                    onSuccess,
                    onError
                )
            }
        }
    }

    /**
     * Fills in the caller's sequence only when the applet came back with sequence 0. For example,
     * an applet with sequence 0 and a caller sequence of 5 becomes 5, while an applet with
     * sequence 3 keeps 3. A null applet or a null caller sequence changes nothing.
     */
    private fun applySequence(finApplet: FinApplet?, sequence: Int?) {
        if (finApplet != null && finApplet.sequence == 0 && sequence != null) {
            finApplet.sequence = sequence
        }
    }

    /**
     * Wraps the call's context into an EncryptedInfoCallback and enqueues it. Results are
     * delivered only through that callback.
     */
    private fun enqueueEncryptedCall(
        appId: String,
        appType: String,
        sequence: Int?,
        fallbackApplet: FinApplet?,
        request: retrofit2.Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The URL is read from the call before it is enqueued so the callback can report which
        // endpoint failed. errorMessage starts as null and becomes the callback's own mutable
        // field.
        var endpoint = request.request().url().toString()
        var errorMessage: String? = null
        request.enqueue(
            EncryptedInfoCallback(
                this,
                uuid,
                appType,
                onError,
                fallbackApplet,
                sequence,
                onSuccess,
                errorMessage,
                appId,
                endpoint
            )
        )
    }

    /**
     * Plain counterpart of enqueueEncryptedCall: the same captured endpoint and initial null
     * errorMessage are used, but there is no uuid to check.
     */
    private fun enqueuePlainCall(
        appId: String,
        appType: String,
        sequence: Int?,
        fallbackApplet: FinApplet?,
        request: retrofit2.Call<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        var endpoint = request.request().url().toString()
        var errorMessage: String? = null
        request.enqueue(
            PlainInfoCallback(
                this,
                appType,
                fallbackApplet,
                sequence,
                onSuccess,
                onError,
                errorMessage,
                appId,
                endpoint
            )
        )
    }

    /**
     * Forwards to eventRecorder.recordAppletInfoEvent, dropping appletType from the forwarded
     * arguments.
     */
    fun recordReleaseEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        usedLocalPackage: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        start: Long
    ) {
        // Events are recorded only for the "release" type; for any other appType the callbacks'
        // failure reports end here.
        if (appletType != "release") {
            return
        }
        eventRecorder.recordAppletInfoEvent(
            appletId,
            appletVersion,
            sequence,
            usedLocalPackage,
            frameworkVersion,
            organId,
            apiUrl,
            url,
            desc,
            start
        )
    }

    /**
     * Callback for encrypted responses. It carries the uuid sent with the request, the caller's
     * lambdas and fallback, and the endpoint and appId used when recording failures.
     */
    class EncryptedInfoCallback(
        private val loader: AppletInfoLoader,
        private val uuid: String,
        private val appType: String,
        private val onError: (ApiError) -> Unit,
        private val fallbackApplet: FinApplet?,
        private val sequence: Int?,
        private val onSuccess: (FinApplet) -> Unit,
        private var errorMessage: String?,
        private val appId: String,
        private val endpoint: String
    ) : retrofit2.Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {

        /**
         * On an HTTP success the response data is decrypted with sdkSecret and checked against the
         * request uuid. On a non-2xx response it takes the error path.
         */
        override fun onResponse(
            call: retrofit2.Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: retrofit2.Response<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            // All handling sits inside the runAsync block, so return@runAsync on a uuid mismatch
            // leaves only this block, and onSuccess is never reached.
            runAsync {
                if (response.isSuccessful) {
                    val finStoreApp = response.body()!!.let { apiResponse ->
                        val data = apiResponse.data
                        if (data != null) {
                            val decrypt = data.decryptInfo(
                                loader.finStoreConfig.sdkSecret,
                                FinStoreApp::class.java
                            )
                            // 校验响应中的 uuid 与本次请求一致
                            if (decrypt.uuid == uuid) {
                                (decrypt.data ?: throw NullPointerException()).toFinApplet(
                                    null,
                                    loader.openDatabase().getDomainCrtCache(),
                                    appType,
                                    loader.finStoreConfig.apiServer,
                                    null,
                                    apiResponse.hashcode
                                )
                            } else {
                                // A mismatched uuid is reported as error 12006 with httpStatusCode
                                // forced to 500. No release event is recorded for this case.
                                ApiError.withError(
                                    formatText(
                                        loader.application.getLocalResString(
                                            R.string.fin_applet_error_code_applet_info_decrypt_failed
                                        )
                                    ),
                                    12006
                                ).also { e ->
                                    e.httpStatusCode = 500
                                }.let { e ->
                                    onError.invoke(e)
                                }
                                // A uuid mismatch reports the error and stops handling the response.
                                return@runAsync
                            }
                        } else {
                            // When the response carries no data, the caller's fallbackApplet is
                            // used. Since this is the same object, the sequence and hashcode
                            // updates below modify the caller's instance.
                            fallbackApplet
                        }
                    }
                    // The sequence is applied after conversion, so a converted or fallback applet
                    // with sequence 0 takes the caller's sequence. The body's hashcode then
                    // replaces whatever hashcode the applet had.
                    loader.applySequence(finStoreApp, sequence)
                    finStoreApp?.hashcode = response.body()?.hashcode
                    onSuccess.invoke(finStoreApp ?: throw NullPointerException())
                } else {
                    // For a non-2xx response, onError runs first and errorMessage is set from
                    // bodyError afterwards, so the recorded event carries the body error text.
                    ApiError.convert(response)
                        .translateSpecificError(12003,
                            loader.application.getLocalResString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ), loader.application)
                        .also { error -> onError(error) }
                        .also { error -> errorMessage = error.bodyError }
                    // Failure events use an empty version string, an empty framework version, an
                    // empty organId and usedLocalPackage = false; sequence goes through ifNull
                    // with -1.
                    loader.recordReleaseEvent(
                        appId,
                        "",
                        sequence ifNull -1,
                        appType,
                        false,
                        "",
                        "",
                        loader.finStoreConfig.apiServer,
                        endpoint,
                        errorMessage as String,
                        System.currentTimeMillis()
                    )
                }
            }
        }

        /**
         * onFailure handles cases where no HTTP response was obtained. Both branches report error
         * 12003 with the same localized text and differ only in the message that is recorded.
         */
        override fun onFailure(call: retrofit2.Call<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
            if (t is SocketTimeoutException) {
                // A timeout records its localized message, or "Socket timeout" when that message
                // is blank.
                errorMessage = t.localizedMessage.ifBlank { "Socket timeout" }
                ApiError.withError(
                    loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                    12003
                ).let { error -> onError.invoke(error) }
            } else {
                // Other failures record their localized message, or an empty string when it is
                // null.
                errorMessage = t.localizedMessage ?: ""
                ApiError.withError(
                    loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                    12003
                ).let { error -> onError.invoke(error) }
            }
            // The event is recorded after onError has run, with the endpoint captured before the
            // call was enqueued.
            loader.recordReleaseEvent(
                appId,
                "",
                sequence ifNull -1,
                appType,
                false,
                "",
                "",
                loader.finStoreConfig.apiServer,
                endpoint,
                errorMessage as String,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * Callback for unencrypted responses. It has the same fields as EncryptedInfoCallback except
     * for the uuid, because plain responses are not checked against the request.
     */
    class PlainInfoCallback(
        private val loader: AppletInfoLoader,
        private val appType: String,
        private val fallbackApplet: FinApplet?,
        private val sequence: Int?,
        private val onSuccess: (FinApplet) -> Unit,
        private val onError: (ApiError) -> Unit,
        private var errorMessage: String?,
        private val appId: String,
        private val endpoint: String
    ) : retrofit2.Callback<ApiResponse<FinStoreApp>> {

        /**
         * Mirrors the encrypted onResponse without decryption: the body's data is converted
         * directly and its hashcode is passed into toFinApplet.
         */
        override fun onResponse(
            call: retrofit2.Call<ApiResponse<FinStoreApp>>,
            response: retrofit2.Response<ApiResponse<FinStoreApp>>
        ) {
            runAsync {
                if (response.isSuccessful) {
                    // Null data falls back to the caller's fallbackApplet, which is the same
                    // instance that is then updated by applySequence and the hashcode assignment.
                    val finStoreApp = response.body()!!.let { apiResponse ->
                        apiResponse.data?.toFinApplet(
                            null,
                            loader.openDatabase().getDomainCrtCache(),
                            appType,
                            loader.finStoreConfig.apiServer,
                            null,
                            apiResponse.hashcode
                        ) ?: fallbackApplet
                    }
                    // If the applet has sequence 0 and the caller supplied a sequence, that
                    // sequence is copied in. The applet's hashcode then becomes the body's
                    // hashcode.
                    loader.applySequence(finStoreApp, sequence)
                    finStoreApp?.hashcode = response.body()?.hashcode
                    onSuccess.invoke(finStoreApp ?: throw NullPointerException())
                } else {
                    // A non-2xx response is converted with translateSpecificError for code 12003,
                    // reported through onError, and its bodyError is saved for the event.
                    ApiError.convert(response)
                        .translateSpecificError(12003,
                            loader.application.getLocalResString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ), loader.application)
                        .also { error -> onError(error) }
                        .also { error -> errorMessage = error.bodyError }
                    // This event is recorded only when appType is "release", because
                    // recordReleaseEvent filters out every other type.
                    loader.recordReleaseEvent(
                        appId,
                        "",
                        sequence ifNull -1,
                        appType,
                        false,
                        "",
                        "",
                        loader.finStoreConfig.apiServer,
                        endpoint,
                        errorMessage as String,
                        System.currentTimeMillis()
                    )
                }
            }
        }

        /**
         * Transport failures are reported as 12003. A timeout records its message, or "Socket
         * timeout" when that message is blank; other failures record their message or an empty
         * string.
         */
        override fun onFailure(call: retrofit2.Call<ApiResponse<FinStoreApp>>, t: Throwable) {
            if (t is SocketTimeoutException) {
                errorMessage = t.localizedMessage.ifBlank { "Socket timeout" }
                ApiError.withError(
                    loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                    12003
                ).let { error -> onError.invoke(error) }
            } else {
                errorMessage = t.localizedMessage ?: ""
                ApiError.withError(
                    loader.application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                    12003
                ).let { error -> onError.invoke(error) }
            }
            // Records the failure after onError, using the endpoint and appId captured when the
            // call was enqueued.
            loader.recordReleaseEvent(
                appId,
                "",
                sequence ifNull -1,
                appType,
                false,
                "",
                "",
                loader.finStoreConfig.apiServer,
                endpoint,
                errorMessage as String,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * The device id is computed on first use by any request builder and then reused for every
     * later request from this loader. Kotlin's default lazy is synchronized, so concurrent first
     * uses compute it once.
     */
    private val deviceId: String by lazy {
        DeviceIdProvider(application).getDeviceId()
    }
}
