package com.syvonix.lib.applet.api.download

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.externallib.okhttp3.Call
import com.syvonix.lib.applet.externallib.okhttp3.Callback
import com.syvonix.lib.applet.externallib.okhttp3.Headers
import com.syvonix.lib.applet.externallib.okhttp3.Interceptor
import com.syvonix.lib.applet.externallib.okhttp3.MediaType
import com.syvonix.lib.applet.externallib.okhttp3.MultipartBody
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.externallib.okhttp3.RequestBody
import com.syvonix.lib.applet.externallib.okhttp3.Response
import com.syvonix.lib.applet.interceptor.RequestInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.disableSSLCertValidation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.utils.OkHttpHelper
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.RefererHelper
import com.syvonix.lib.applet.utils.StreamLoadUtil
import com.syvonix.lib.applet.utils.hasHeader
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONException
import org.json.JSONObject

class UploadModule(context: Context?, private val mApiListener: ApiListener) : BaseApi(context) {

    private val okHttpClient: OkHttpClient by lazy {
        val builder = mApiListener.getAppContext().okHttpUtil.getOkHttpClient()
            .newBuilder()
            .a(60000L, TimeUnit.MILLISECONDS)
            .c(60000L, TimeUnit.MILLISECONDS)
            .d(60000L, TimeUnit.MILLISECONDS)
            .b(RequestInterceptor())

        if (mApiListener.getAppContext().getFinAppConfig().isIgnoreWebviewCertAuth) {
            builder.disableSSLCertValidation()
        }
        builder.build()
    }

    private val requests = ConcurrentHashMap<String, Call>()


    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("UploadModule", "invoke $param")
        val originFilePath = param.optString("filePath")
        val taskId = param.optString("taskId")
        val name = param.optString("name")
        if (!TextUtils.isEmpty(originFilePath) && !TextUtils.isEmpty(name)) {
            val filePath = resolveFilePath(originFilePath)
            val handlerFinAppConfig =
                (context as FinAppHomeActivity).finAppletContainer.getFinAppConfig()
            val finAppInfo = (context as FinAppHomeActivity).mFinAppInfo
            val delegate = findNetWorkHandler(event, handlerFinAppConfig)


            if (delegate != null) {
                uploadWithHandler(param, filePath, delegate, finAppInfo, taskId, callback)
            } else {
                val url = param.optString("url")
                // 校验 domain
                val appContext = mApiListener.getAppContext()
                val domainPolicy = (appContext as FinAppContextInner).domainPolicy
                if (domainPolicy == null) {
                    callback.onFail()
                    return
                }

                when {
                    url.isNullOrEmpty() -> fail(callback, "url is null or nil")

                    !URLUtil.isValidUrl(url) -> callback.onFail(apiFail(event, "Not a web url($url)"))

                    else -> {
                        val result = domainPolicy.checkUploadDomain(url)
                        if (!result.isAllowed()) {
                            illegalDomain(callback, event, result)
                            return
                        }

                        val headerParam = param.optJSONObject("header")
                        val formDataParam = param.optJSONObject("formData")
                        val timeout = param.optLong("timeout")

                        val formDatas = OkHttpHelper.jsonToMap(formDataParam)

                        // 处理header
                        val headers = mutableMapOf("User-Agent" to RequestDispatcher.userAgent.get())
                        headers.putAll(handlerFinAppConfig.getHeader() ?: emptyMap())
                        headers.putAll(OkHttpHelper.jsonToMap(headerParam))

                        val referrText = RefererHelper.getReferer(finAppInfo).toString()
                        if (!headers.hasHeader("Referer") && referrText.isNotEmpty()
                        ) {
                            headers["Referer"] = referrText
                        }

                        val headersDelegate = Headers.of(headers)

                        val file = File(filePath)
                        val ext = URLConnection.guessContentTypeFromName(filePath) ?: "application/octet-stream"

                        val requestBodyBuilder = MultipartBody.Builder()

                            .setType(MultipartBody.f)
                        formDatas.forEach {
                            requestBodyBuilder.addFormDataPart(it.key, it.value)
                        }

                        val body = requestBodyBuilder
                            .addFormDataPart(name, file.name, RequestBody.create(MediaType.b(ext), file))
                            .build()


                        val requestBuilder = Request.Builder()
                            .headers(headersDelegate)
                            .b(url)

                        val body1 = ProgressRequestBody(body, object :
                            ProgressListener {

                            private var lastUpdate = 0L

                            override fun onProgress(sent: Long, total: Long, done: Boolean) {
                                val now = System.currentTimeMillis()
                                if (now - lastUpdate < 200 && !done) {
                                    return
                                }
                                lastUpdate = now
                                if (!requests.containsKey(taskId)) {
                                    return
                                }
                                val progressInfo = mutableMapOf<String, Any?>("taskId" to taskId)
                                progressInfo["progress"] = 100 * sent / total
                                progressInfo["totalBytesSent"] = sent
                                progressInfo["totalBytesExpectedToSend"] = total
                                HANDLER.post(object : Runnable {
                                    override fun run() {
                                        (getContext() as FinAppHomeActivity).subscribeHandler("onTaskProgressUpdate",
                                            getGSon().toJson(progressInfo), 0, null)
                                    }
                                })
                            }

                        })
                        val request = requestBuilder.b(body1).a()

                        var client = newClient(timeout)

                        val cookie = headersDelegate.a("Cookie")
                        if (!cookie.isNullOrEmpty()) {
                            client = client.newBuilder()
                                .b(CookieInterceptor(cookie))
                                .build()
                        }

                        val call = client.newCall(request)
                        val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
                        requests.put(key, call)
                        call.enqueue(ResponseCallback(callback, event, key, taskId))
                    }
                }
            }
        } else {
            callback.onFail()
        }
    }

    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    private fun uploadWithHandler(
        uploadParam: JSONObject, filePath: String, handler: IAppletNetWorkRequestHandler,
        info: FinAppInfo, taskId: String, callback: ICallback
    ) {
        uploadParam.put("filePath", filePath)
        handler.getUploadFileResult(info, uploadParam,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    delegateResult: DelegateResult, statusCode: Int,
                    result: String?, header: Map<String, List<String>>?,
                    reason: String?
                ) {
                    if (delegateResult == DelegateResult.SUCCESS) {
                        sendResult(statusCode, result, header ?: emptyMap(), taskId, callback)
                    } else {
                        fail(callback, reason ?: "")
                    }
                }
            },
            object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                override fun dispatchProgress(progressInfo: Map<String, Any>) {
                    HANDLER.post(object : Runnable {
                        override fun run() {
                            (getContext() as FinAppHomeActivity).subscribeHandler("onTaskProgressUpdate",
                                getGSon().toJson(progressInfo), 0, null)
                        }
                    })
                }
            })

    }

    private fun resolveFilePath(filePath: String): String {

        return if (filePath.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(getContext(), mApiListener.getAppConfig(), filePath)
        } else if (filePath.startsWith("file:")) {
            filePath.substring(5)
        } else if (context is FinAppHomeActivity &&
            AppletCacheManager.isStreamLoadEnabled((context as FinAppHomeActivity).appId)
        ) {
            //资源落地时直接返回文件,不需要转化资源路径
            val finAppContext = (context as FinAppHomeActivity)
            StreamLoadUtil.getStreamFile(
                context,
                filePath,
                finAppContext.mAppConfig
            ).absolutePath
        } else {
            mApiListener.getAppConfig().getMiniAppSourcePath(context) + filePath
        }
    }

    /**
     * Returns the configured network handler when it takes over uploadFile, otherwise null.
     */
    private fun findNetWorkHandler(
        event: String,
        handlerFinAppConfig: FinAppConfig
    ): IAppletNetWorkRequestHandler? {
        val delegate = NetWorkRequestHandlers.getHandler(handlerFinAppConfig.getNetWorkRequestHandlerClass())
        if (event == "uploadFile" &&
            delegate != null && delegate.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.UploadFile)
        ) {
            return delegate
        }
        return null
    }

    private fun sendResult(
        statusCode: Int, result: String?, header: Map<String, List<String>>,
        taskId: String, callback: ICallback
    ) {
        try {
            val headerAndCookies = ResponseHeaderParser.parseHeaderAndCookies(header)
            val headerParam = headerAndCookies.getHeader()
            val cookies = headerAndCookies.getCookies()
            HANDLER.post(object : Runnable {
                override fun run() {
                    val headerInfo = JSONObject()
                        .put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", headerParam).put("cookies", cookies)
                        .toString()
                    (getContext() as FinAppHomeActivity).subscribeHandler("onTaskHeadersReceived",
                        headerInfo, 0, null)
                }
            })
            val resultParam = JSONObject().put("header", headerParam).put("cookies", cookies)
                .put("statusCode", statusCode).put("data", result ?: "")
            HANDLER.post(SuccessRunnable(callback, resultParam))
        } catch (e: JSONException) {
            FLog.e("UploadModule", "uploadFile assemble result exception!")
            HANDLER.post(FailureRunnable(callback))
        }
    }

    // The shared client already uses the 60000 ms default, so it is reused for that timeout
    private fun newClient(timeout: Long): OkHttpClient =
        if (timeout <= 0 || timeout == 60000L) {
            okHttpClient
        } else {
            okHttpClient
                .newBuilder()
                .a(timeout, TimeUnit.MILLISECONDS)
                .c(timeout, TimeUnit.MILLISECONDS)
                .d(timeout, TimeUnit.MILLISECONDS)
                .build()
        }

    private class SuccessRunnable(
        private val callback: ICallback,
        private val result: JSONObject
    ) : Runnable {

        override fun run() {
            this.callback.onSuccess(this.result)
        }

    }

    private class FailureRunnable(private val callback: ICallback) :
        Runnable {

        override fun run() {
            this.callback.onFail()
        }

    }

    private class CookieInterceptor(private val cookie: String) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.a()
            val build = request.f().b("Cookie", cookie).a()
            return chain.proceed(build)
        }

    }

    inner class ResponseCallback(
        private val callback: ICallback, private val event: String,
        private val key: String, private val taskId: String
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            HANDLER.post(CallFailureRunnable(e, call))
            requests.remove(key)
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.d()
            val result = response.a()?.r()
            val headerMap = response.headers()
            sendResult(statusCode, result, ResponseHeaderParser.toMultimap(headerMap), taskId, callback)

            requests.remove(key)
        }

        private inner class CallFailureRunnable(
            private val exception: IOException,
            private val call: Call
        ) : Runnable {

            override fun run() {
                when {
                    exception is UnknownHostException -> unknownHost(
                        callback,
                        "uploadFile:fail upload fail:"
                    )
                    call.b() -> fail(callback, "abort")
                    exception is SocketTimeoutException -> fail(callback, "fail:time out")
                    exception is SSLPeerUnverifiedException -> callback.onFail(
                        apiFail(event, exception)
                    )
                    else -> fail(callback, exception.message ?: "")
                }
                FLog.e("UploadModule", "upload onFailure : " + exception.localizedMessage)
            }

        }

    }

}
