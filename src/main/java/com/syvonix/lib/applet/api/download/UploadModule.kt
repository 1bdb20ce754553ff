/*
 * Implements the uploadFile API: it resolves the caller's file path, then either hands the upload
 * to a configured network handler or builds a multipart POST itself with OkHttp after checking the
 * URL's domain. Calls in flight are kept in requests so that cancelTask and onDestroy can cancel
 * them, and ResponseCallback removes each one when it finishes. Progress, header and result events
 * are all posted through HANDLER. sendResult is shared by both upload paths, so a delegated upload
 * reports the same onTaskHeadersReceived event and success payload as a direct one.
 */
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.network.RedirectInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.utils.OkHttpHelper
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.StreamLoadUtil
import com.syvonix.lib.applet.utils.hasKey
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

class UploadModule(context: Context?, private val mApiListener: ApiListener) : BaseApi(context!!) {

    /**
     * Built on first use from the app context's shared client, with 60-second timeouts and a
     * RedirectInterceptor added. newClient and the cookie branch derive per-call clients from this
     * one rather than changing it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = mApiListener.getAppContext().okHttpUtil.okHttpClient
            .newBuilder()
            .connectTimeout(60000L, TimeUnit.MILLISECONDS)
            .readTimeout(60000L, TimeUnit.MILLISECONDS)
            .writeTimeout(60000L, TimeUnit.MILLISECONDS)
            .addInterceptor(RedirectInterceptor())

        if (mApiListener.getAppContext().finAppConfig.isIgnoreWebviewCertAuth) {
            builder.ignoreCertAuth()
        }
        builder.build()
    }

    /**
     * Maps a task key to its live Call. It is concurrent because OkHttp delivers onFailure and
     * onResponse on its own threads while cancelTask and onDestroy may touch the map from
     * elsewhere.
     */
    private val requests = ConcurrentHashMap<String, Call>()


    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("UploadModule", "invoke $param")
        val originFilePath = param.optString("filePath")
        val taskId = param.optString("taskId")
        val name = param.optString("name")
        // Both filePath and name are required, since name becomes the multipart field that carries
        // the file. Without either, the call fails with no message and no request is made.
        if (!TextUtils.isEmpty(originFilePath) && !TextUtils.isEmpty(name)) {
            val filePath = resolveFilePath(originFilePath)
            val handlerFinAppConfig =
                (context as FinAppHomeActivity).finAppletContainer.finAppConfig
            val finAppInfo = (context as FinAppHomeActivity).mFinAppInfo
            // When a handler is found, the domain check and every OkHttp step below are skipped,
            // and the handler owns the whole transfer.
            val delegate = findNetWorkHandler(event, handlerFinAppConfig)


            if (delegate != null) {
                uploadWithHandler(param, filePath, delegate, finAppInfo, taskId, callback)
            } else {
                val url = param.optString("url")
                // 校验 domain
                val appContext = mApiListener.getAppContext()
                val domainPolicy = (appContext as FinAppContextInner).getDomainChecker()
                // A missing domain checker fails the call outright instead of letting an unchecked
                // URL through.
                if (domainPolicy == null) {
                    callback.onFail()
                    return
                }

                when {
                    url.isNullOrEmpty() -> fail(callback, "url is null or nil")

                    !URLUtil.isValidUrl(url) -> callback.onFail(apiFail(event, "Not a web url($url)"))

                    else -> {
                        val result = domainPolicy.check(url)
                        if (!result.isLegal()) {
                            illegalDomain(callback, event, result)
                            return
                        }

                        val headerParam = param.optJSONObject("header")
                        val formDataParam = param.optJSONObject("formData")
                        // optLong returns 0 when timeout is absent, and newClient treats 0 as "use
                        // the shared client".
                        val timeout = param.optLong("timeout")

                        val formDatas = OkHttpHelper.jsonToMap(formDataParam)

                        // 处理header
                        val headers = mutableMapOf("User-Agent" to RequestDispatcher.userAgent)
                        headers.putAll(handlerFinAppConfig.header ?: emptyMap())
                        headers.putAll(OkHttpHelper.jsonToMap(headerParam))

                        val referrText = HeaderUtils.getReferer(finAppInfo).toString()
                        // A Referer is added only if the caller supplied none and HeaderUtils
                        // produced non-empty text.
                        if (!headers.hasKey("Referer") && referrText.isNotEmpty()
                        ) {
                            headers["Referer"] = referrText
                        }

                        val headersDelegate = try {
                            // Headers.of throws on names or values OkHttp rejects, such as those
                            // with control characters. That error text is returned to the caller
                            // instead of crashing the upload.
                            Headers.of(headers)
                        } catch (e: IllegalArgumentException) {
                            fail(callback, e.message.orEmpty())
                            return
                        }

                        val file = File(filePath)
                        // For example, "photo.png" guesses to image/png, and a name with no known
                        // extension falls back to application/octet-stream.
                        val ext = URLConnection.guessContentTypeFromName(filePath) ?: "application/octet-stream"

                        val requestBodyBuilder = MultipartBody.Builder()

                            .setType(MultipartBody.FORM)
                        // Plain form fields are added before the file part, so they precede the
                        // file in the multipart body.
                        formDatas.forEach {
                            requestBodyBuilder.addFormDataPart(it.key, it.value)
                        }

                        val body = requestBodyBuilder
                            .addFormDataPart(name, file.name, RequestBody.create(MediaType.parse(ext), file))
                            .build()


                        val requestBuilder = Request.Builder()
                            .headers(headersDelegate)
                            .url(url)

                        // Wraps the multipart body so each chunk written reports bytes sent and
                        // total bytes to the listener below.
                        val body1 = ProgressRequestBody(body, object :
                            ProgressListener {

                            private var lastUpdate = 0L

                            override fun update(sent: Long, total: Long, done: Boolean) {
                                val now = System.currentTimeMillis()
                                // Updates are throttled to one per 200 ms, but the final update
                                // (done) is always let through, so the caller sees completion.
                                if (now - lastUpdate < 200 && !done) {
                                    return
                                }
                                lastUpdate = now
                                // Progress is reported only while requests still holds taskId.
                                // Once cancelTask or a finished response removes it, later updates
                                // are dropped.
                                if (!requests.containsKey(taskId)) {
                                    return
                                }
                                val progressInfo = mutableMapOf<String, Any?>("taskId" to taskId)
                                // Integer percentage: 512 bytes sent of 2048 gives 100*512/2048 =
                                // 25.
                                progressInfo["progress"] = 100 * sent / total
                                progressInfo["totalBytesSent"] = sent
                                progressInfo["totalBytesExpectedToSend"] = total
                                HANDLER.post(object : Runnable {
                                    override fun run() {
                                        (context as FinAppHomeActivity).subscribeHandler("onTaskProgressUpdate",
                                            getGSon().toJson(progressInfo), 0, null)
                                    }
                                })
                            }

                        })
                        val request = requestBuilder.post(body1).build()

                        var client = newClient(timeout)

                        // A Cookie header is re-applied by an interceptor on a derived client, so
                        // the shared client is never altered.
                        val cookie = headersDelegate.get("Cookie")
                        if (!cookie.isNullOrEmpty()) {
                            client = client.newBuilder()
                                .addInterceptor(CookieInterceptor(cookie))
                                .build()
                        }

                        val call = client.newCall(request)
                        // Without a taskId the call is stored under the current time in
                        // milliseconds, so it can still be cleaned up when it finishes.
                        val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
                        // The call is registered before enqueue, so the progress check and
                        // cancelTask can find it as soon as the upload starts.
                        requests.put(key, call)
                        call.enqueue(ResponseCallback(callback, event, key, taskId))
                    }
                }
            }
        } else {
            callback.onFail()
        }
    }

    /**
     * Each cancelled call reaches ResponseCallback.onFailure with isCanceled true, so pending
     * callers receive "abort".
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * Cancelling makes OkHttp report a failure, which CallFailureRunnable turns into "abort".
     * Removing the key here also stops any further progress events for this task.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    private fun uploadWithHandler(
        uploadParam: JSONObject, filePath: String, handler: IAppletNetWorkRequestHandler,
        info: FinAppInfo, taskId: String, callback: ICallback
    ) {
        // Replaces the caller's path with the resolved local path, so the handler receives a real
        // file location.
        uploadParam.put("filePath", filePath)
        handler.getUploadFileResult(info, uploadParam,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    delegateResult: DelegateResult, statusCode: Int,
                    result: String?, header: Map<String, List<String>>?,
                    reason: String?
                ) {
                    if (delegateResult == DelegateResult.SUCCESS) {
                        // Success goes through sendResult, so the caller gets
                        // onTaskHeadersReceived and the same result shape as the OkHttp path. An
                        // absent header map becomes empty.
                        sendResult(statusCode, result, header ?: emptyMap(), taskId, callback)
                    } else {
                        fail(callback, reason ?: "")
                    }
                }
            },
            object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                override fun dispatchProgress(progressInfo: Map<String, Any?>) {
                    // Handler progress maps are forwarded as they arrive, without the 200 ms
                    // throttle used on the direct path.
                    HANDLER.post(object : Runnable {
                        override fun run() {
                            (context as FinAppHomeActivity).subscribeHandler("onTaskProgressUpdate",
                                getGSon().toJson(progressInfo), 0, null)
                        }
                    })
                }
            })

    }

    private fun resolveFilePath(filePath: String): String {

        return if (filePath.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(context, mApiListener.getAppConfig(), filePath)
        } else if (filePath.startsWith("file:")) {
            // Drops the five characters of "file:", for example "file:/data/a.jpg" becomes
            // "/data/a.jpg".
            filePath.substring(5)
        } else if (context is FinAppHomeActivity &&
            AppletCacheManager.isStreamLoaded((context as FinAppHomeActivity).getAppId())
        ) {
            //资源落地时直接返回文件,不需要转化资源路径
            val finAppContext = (context as FinAppHomeActivity)
            StreamLoadUtil.getStreamFile(
                context,
                filePath,
                finAppContext.mAppConfig
            ).absolutePath
        } else {
            // Any other path is treated as relative and appended directly to the mini-app source
            // path, so it must already carry any separator it needs.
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
        val delegate = NetworkRequestHandlerLoader.loadHandler(handlerFinAppConfig.netWorkRequestHandlerClass)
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
        // Builds both the headers event and the success payload from one parse of the response
        // headers.
        try {
            val headerAndCookies = HeaderParser.parse(header)
            val headerParam = headerAndCookies.header
            val cookies = headerAndCookies.cookies
            // The headers event is posted before SuccessRunnable on the same HANDLER, so it is
            // queued ahead of the success callback.
            HANDLER.post(object : Runnable {
                override fun run() {
                    val headerInfo = JSONObject()
                        .put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", headerParam).put("cookies", cookies)
                        .toString()
                    (context as FinAppHomeActivity).subscribeHandler("onTaskHeadersReceived",
                        headerInfo, 0, null)
                }
            })
            val resultParam = JSONObject().put("header", headerParam).put("cookies", cookies)
                .put("statusCode", statusCode).put("data", result ?: "")
            HANDLER.post(SuccessRunnable(callback, resultParam))
        } catch (e: JSONException) {
            FLog.e("UploadModule", "uploadFile assemble result exception!")
            // If the payload cannot be assembled, the caller gets a bare failure and no success.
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
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        }

    /**
     * Lets the success callback run on the thread behind HANDLER rather than on OkHttp's thread.
     */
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

    /**
     * header() replaces any Cookie already on the request with the caller's value.
     */
    private class CookieInterceptor(private val cookie: String) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val build = request.newBuilder().header("Cookie", cookie).build()
            return chain.proceed(build)
        }

    }

    /**
     * An inner class, so it can remove its key from this module's requests when the call ends,
     * whether it succeeds or fails.
     */
    inner class ResponseCallback(
        private val callback: ICallback, private val event: String,
        private val key: String, private val taskId: String
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            HANDLER.post(CallFailureRunnable(e, call))
            // The key is removed whether or not the failure came from a cancellation.
            requests.remove(key)
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            // Reads the whole body into a string. A missing body is passed on as null, which
            // sendResult turns into "".
            val result = response.body()?.string()
            val headerMap = response.headers()
            sendResult(statusCode, result, HeaderParser.toMultimap(headerMap), taskId, callback)

            // The key is removed only after sendResult has posted its events, so progress events
            // for the task can still pass the requests check until this point.
            requests.remove(key)
        }

        private inner class CallFailureRunnable(
            private val exception: IOException,
            private val call: Call
        ) : Runnable {

            override fun run() {
                // UnknownHostException is checked before isCanceled, so a host-lookup failure is
                // reported as such even on a cancelled call. A cancelled call is reported as
                // "abort" before any timeout check.
                when {
                    exception is UnknownHostException -> unknownHost(
                        callback,
                        "uploadFile:fail upload fail:"
                    )
                    call.isCanceled() -> fail(callback, "abort")
                    exception is SocketTimeoutException -> fail(callback, "fail:time out")
                    exception is SSLPeerUnverifiedException -> callback.onFail(
                        apiFail(event, exception)
                    )
                    else -> fail(callback, exception.message ?: "")
                }
                // Every failure is logged after the caller has been notified, whichever branch was
                // taken.
                FLog.e("UploadModule", "upload onFailure : " + exception.localizedMessage)
            }

        }

    }

}
