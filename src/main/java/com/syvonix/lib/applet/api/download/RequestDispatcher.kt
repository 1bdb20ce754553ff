/*
 * Sends network requests for applet events and hands the results back through an ICallback.
 * sendRequest either passes the parameters to a configured IAppletNetWorkRequestHandler delegate,
 * or it checks the URL's domain, builds the headers and body, picks or derives an OkHttpClient and
 * starts the call. Both paths end in dispatchResponse. It builds the JSON result, posts an
 * onTaskHeadersReceived event to the activity and then posts the success callback. Chunked data
 * goes out through dispatchChunk as onTaskChunkReceived events. Live calls are stored in requests
 * under a key so that cancel and cancelAll can abort them, and each call removes its own entry
 * when it finishes.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.network.RedirectInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.utils.ChunkListener
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.OkHttpHelper
import com.syvonix.lib.applet.utils.dispatchChunkedDownloadHandling
import com.syvonix.lib.applet.utils.hasKey

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory
import javax.net.ssl.SSLPeerUnverifiedException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * context is expected to be the hosting FinAppHomeActivity: dispatchChunk checks for that type,
 * while dispatchResponse casts to it.
 */
class RequestDispatcher(private val context: Context, private val appContext: FinAppContext) {

    companion object {

        /**
         * Shared tag for all FLog output from this class and its nested tasks.
         */
        private const val TAG = "RequestModuleHandler"

        // 请求使用的 User Agent
        val userAgent =
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
    }

    /**
     * Built once, on first use, from the shared client in appContext.okHttpUtil. Its 60-second
     * timeouts are the default that clientForTimeout compares against as 60000 ms.
     */
    private val okHttpClient by lazy {
        appContext.okHttpUtil
            .okHttpClient
            .newBuilder()
            // 加入默认的连接超时设置
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(RedirectInterceptor()).apply {
                if (appContext.finAppConfig.isIgnoreWebviewCertAuth) {
                    ignoreCertAuth()
                }
            }.build()
    }

    /**
     * Main-looper Handler, created lazily through MainHandlerProvider; network results and
     * failures are posted through it, so they reach the ICallback on the UI thread.
     */
    private val handler by lazy(MainHandlerProvider)

    /**
     * Maps a request key (the taskId, or a millisecond timestamp when taskId is empty) to its
     * Call. It is concurrent because entries are removed on OkHttp worker threads while cancel may
     * run on another thread.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun sendRequest(
        event: String,
        param: JSONObject,
        callback: ICallback,
        factory: SocketFactory? = null
    ) {
        try {
            val finAppConfig = appContext.finAppConfig
            val finAppInfo = appContext.finAppInfo

            // Only the first entry of __nativeBuffers__ is used, and only when its key is "data";
            // otherwise binaryData is null and the string field data becomes the body.
            val binaryData = decodeNativeBuffers(param.optJSONArray("__nativeBuffers__"))
            val handler = findDelegateHandler(event, finAppConfig)
            // A delegate takes over completely: the decoded bytes are put back into param as a
            // string under arrayBufferData, and the domain check and OkHttp path below are
            // skipped.
            if (handler != null) {
                binaryData?.let {
                    param.put("arrayBufferData", String(it))
                }
                delegateRequest(handler, finAppInfo, param, callback)
                return
            }

            val url = param.optString("url")

            // Casts appContext to FinAppContextInner; a null checker ends the request with a plain
            // onFail before any network work.
            val urlChecker = (appContext as FinAppContextInner).getDomainChecker()
            if (urlChecker == null) {
                callback.onFail()
                return
            }

            val domainCheckMsg = urlChecker.check(url)
            if (!domainCheckMsg.isLegal()) {
                callback.illegalDomain(event, domainCheckMsg)
                return
            }

            val header = param.optJSONObject("header")
            val data = param.optString("data")
            val responseType = param.optString("responseType")

            // Later puts overwrite equal keys, so the order is: fixed User-Agent, then
            // finAppConfig.header, then the per-request header. A request header can therefore
            // replace the User-Agent. Referer is added only if none of these supplied one and the
            // derived referer is non-empty.
            val map = mutableMapOf("User-Agent" to userAgent)
            map.putAll(finAppConfig.header ?: mapOf())
            map.putAll(OkHttpHelper.jsonToMap(header))
            val referer = HeaderUtils.getReferer(finAppInfo)
            if (!map.hasKey("Referer") && referer.isNotEmpty()) {
                map["Referer"] = referer
            }

            val headers = Headers.of(map)

            val builder = Request.Builder().headers(headers)

            var method = param.optString("method")
            val taskId = param.optString("taskId")
            val timeout = param.optLong("timeout")
            val enableChunked = param.optBoolean("enableChunked")

            // An empty method means GET; the comparison below matches the exact string "GET".
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }

            if ("GET" == method) {
                builder.url(url).get()
            } else {
                // Content-Type defaults to application/json, and its charset parameter selects the
                // encoding of data. For example, "text/plain; charset=ISO-8859-1" encodes it as
                // ISO-8859-1, and no charset falls back to UTF-8.
                val type = headers.get("Content-Type") ?: "application/json"

                var mediaType: MediaType? = null
                var charset: Charset? = null
                if (!TextUtils.isEmpty(type)) {
                    mediaType = MediaType.parse(type)
                    charset = mediaType?.charset()
                }
                val body =
                    if (binaryData != null)
                        // Raw bytes get a null media type, so the Content-Type sent is only
                        // whatever the header map above already carries.
                        RequestBody.create(null, binaryData)
                    else {
                        RequestBody.create(mediaType, data.toByteArray(charset ?: Charsets.UTF_8))
                    }
                // HEAD is matched ignoring case and is sent without a body.
                if (method.equals("head", true)) {
                    builder.url(url).head()
                } else {
                    builder.url(url).method(method, body)
                }
            }

            val request = builder.build()

            // Each step derives a new client from the previous one, so the custom timeout, the
            // socket factory and the cookie interceptor can all apply together.
            var client = clientForTimeout(timeout)
            if (null != factory) {
                client = client.newBuilder().socketFactory(factory).build()
            }
            val authorization = headers.get("Cookie")
            if (!authorization.isNullOrEmpty()) {
                // CookieInterceptor is installed only when the Cookie header is non-empty, which
                // is what keeps its !! from failing.
                client = client.newBuilder().addInterceptor(CookieInterceptor(headers)).build()
            }

            if (enableChunked) {
                // Every chunk is forwarded to dispatchChunk under this request's taskId;
                // totalBytes is not used.
                client = client.dispatchChunkedDownloadHandling(chunkListener = object :
                    ChunkListener {

                    override fun onChunk(data: ByteArray?, totalBytes: Long, isCompleted: Boolean) {
                        dispatchChunk(taskId, data, isCompleted)
                    }
                })
            }

            val call = client.newCall(request)
            // Two requests without a taskId in the same millisecond get the same key, and the
            // later call replaces the earlier one in requests.
            val key = taskId.takeIf { it.isNotEmpty() } ?: System.currentTimeMillis().toString()
            requests[key] = call
            val requestCallback = RequestCallback(callback, event, key, responseType, taskId, enableChunked)
            // With a socket factory, the call runs synchronously on the caller's thread. The same
            // RequestCallback then handles the response or IOException that an enqueued call would
            // deliver.
            if (null != factory) {
                try {
                    val response = call.execute()
                    requestCallback.onResponse(call, response)
                } catch (e: IOException) {
                    requestCallback.onFailure(call, e)
                }
                return
            }
            call.enqueue(requestCallback)
        } catch (t: Exception) {
            t.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Returns null for a missing or empty array, a first entry that is not an object, a key other
     * than "data", or blank base64.
     */
    private fun decodeNativeBuffers(buffers: JSONArray?): ByteArray? {
        if (buffers != null && buffers.length() > 0) {
            val obj = buffers.optJSONObject(0)
            if (obj != null) {
                val key = obj.optString("key")
                val binaryData = obj.optString("base64")
                if (key == "data" && !binaryData.isNullOrBlank()) {
                    return Base64.decode(binaryData, Base64.NO_WRAP)
                }
            }
        }
        return null
    }

    /**
     * The delegate is loaded on every call, but it is returned only for the "request" event and
     * only when it reports Request as delegated.
     */
    fun findDelegateHandler(
        event: String,
        finAppConfig: FinAppConfig
    ): IAppletNetWorkRequestHandler? {
        val delegate = NetworkRequestHandlerLoader.loadHandler(finAppConfig.netWorkRequestHandlerClass)
        return if (event != "request" ||
            (delegate == null || !delegate.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request))
        ) null else delegate
    }

    /**
     * Delegated results go through the same dispatchResponse, so the size limit and the header
     * event apply equally.
     */
    private fun delegateRequest(
        delegate: IAppletNetWorkRequestHandler,
        finAppInfo: FinAppInfo,
        param: JSONObject,
        callback: ICallback
    ) {
        val responseType = param.optString("responseType")
        val taskId = param.optString("taskId")
        val enableChunked = param.optBoolean("enableChunked")
        delegate.getRequestResult(
            finAppInfo,
            param,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    result: DelegateResult,
                    statusCode: Int,
                    data: String?,
                    headers: Map<String, List<String>>?,
                    message: String?
                ) {
                    // This failure is reported directly on whatever thread the delegate uses, not
                    // through handler; a null message becomes an empty string.
                    if (result != DelegateResult.SUCCESS) {
                        callback.fail(message.orEmpty())
                        return
                    }
                    // The delegate's string is turned back into bytes as UTF-8, and null headers
                    // become an empty map.
                    val binaryData = data?.toByteArray()
                    dispatchResponse(
                        statusCode,
                        binaryData,
                        headers ?: mapOf(),
                        responseType,
                        taskId,
                        enableChunked,
                        callback
                    )
                }
            },
            object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
                override fun dispatchChunked(data: ByteArray?, isCompleted: Boolean) {
                    dispatchChunk(taskId, data, isCompleted)
                }
            }
        )
    }

    /**
     * The payload holds data as Arrays.toString text, so bytes 0x01 and 0xFF become "[1, -1]". The
     * last chunk carries only isLastChunk=true, with no data even if data is non-null. Nothing is
     * sent unless context is a FinAppHomeActivity.
     */
    private fun dispatchChunk(taskId: String, data: ByteArray?, isLastChunk: Boolean) {
        val subscribePage = JSONObject()
            .put("taskId", taskId)

        if (data != null && !isLastChunk) {
            subscribePage.put("data", Arrays.toString(data))
        }

        if (isLastChunk) {
            subscribePage.put("isLastChunk", true)
        }

        context.let {
            if (it is FinAppHomeActivity) {
                it.subscribeHandler("onTaskChunkReceived", subscribePage.toString(), 0, null)
            }
        }
    }

    private fun dispatchResponse(
        statusCode: Int,
        data: ByteArray?,
        headers: Map<String, List<String>>,
        responseType: String?,
        taskId: String,
        enableChunked: Boolean,
        callback: ICallback
    ) {
        try {
            val obj = JSONObject()
            obj.put("statusCode", statusCode)

            val body = if (data != null) {
                val byteSize = data.size
                // The limit is bytes / 1048576 > 6. For example, 7,000,000 bytes is about 6.68 MB
                // and fails without enableChunked, while 6,291,456 bytes is exactly 6.0 and
                // passes.
                val sizeInMB = byteSize / (1024.0 * 1024.0)
                if (sizeInMB > 6 && !enableChunked) {
                    FLog.d(TAG, "request data size : $sizeInMB mb")
                    callback.fail("The data is too large, please enable chunked download. set enableChunked = true and receive data on 'onChunkReceived' callback")
                    return
                }
                // When chunking is on, data is left empty because the content already went out as
                // chunks. arraybuffer gives the Arrays.toString form, and any other type decodes
                // the bytes as UTF-8.
                if (enableChunked) "" else when (responseType) {
                    "arraybuffer" -> Arrays.toString(data)
                    else -> String(data)
                }
            } else ""

            FLog.d(TAG, "request data length : ${body.length}")
            obj.put("data", body)

            val headerParser = HeaderParser.parse(headers)
            val header = headerParser.header
            val cookies = headerParser.cookies
            // Both tasks are posted to the same main-looper handler, so onTaskHeadersReceived runs
            // before the success callback.
            handler.post {
                val subscribePage = JSONObject()
                    .put("statusCode", statusCode)
                    .put("taskId", taskId)
                    .put("header", header)
                    .put("cookies", cookies)
                (context as FinAppHomeActivity).subscribeHandler(
                    "onTaskHeadersReceived",
                    subscribePage.toString(),
                    0,
                    null
                )
            }
            obj.put("cookies", cookies)
            obj.put("header", header)

            handler.post(SuccessCallbackTask(callback, obj))
        } catch (e: JSONException) {
            handler.post(FailureCallbackTask(e, callback))
        }
    }

    /**
     * Only a positive timeout other than 60000 ms derives a new client with that value for
     * connect, read and write; for example, 5000 gives 5-second limits. Zero, negative values or
     * 60000 reuse the shared client.
     */
    private fun clientForTimeout(time: Long): OkHttpClient =
        if (time > 0 && time != 60000L)
            okHttpClient.newBuilder()
                .connectTimeout(time, TimeUnit.MILLISECONDS)
                .readTimeout(time, TimeUnit.MILLISECONDS)
                .writeTimeout(time, TimeUnit.MILLISECONDS)
                .build()
        else
            okHttpClient

    /**
     * Cancelling an in-flight call makes OkHttp call onFailure, where FailureNotifier reports
     * "abort" unless the error is an UnknownHostException. An unknown key does nothing.
     */
    fun cancel(key: String) {
        requests[key]?.cancel()
        requests.remove(key)
    }

    /**
     * Cancels every tracked call and empties the map; each cancelled call still reports through
     * its own RequestCallback.
     */
    fun cancelAll() {
        requests.values.forEach { request ->
            request.cancel()
        }
        requests.clear()
    }

    /**
     * On each request that passes through it, sets the Cookie header to the value captured from
     * the headers built in sendRequest, replacing any other Cookie value.
     */
    private class CookieInterceptor(private val cookies: Headers) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder().header("Cookie", cookies.get("Cookie")!!).build()
            return chain.proceed(request)
        }
    }

    /**
     * Both outcomes remove requestKey only after the result has been posted or dispatched, so
     * cancel can reach the call until then.
     */
    private inner class RequestCallback(
        private val callback: ICallback,
        private val event: String,
        private val requestKey: String,
        private val responseType: String?,
        private val taskId: String,
        private val enableChunked: Boolean
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            handler.post(FailureNotifier(e, call))
            requests.remove(requestKey)
        }

        override fun onResponse(call: Call, response: Response) {
            FLog.d(TAG, "onResponse start")
            try {
                val statusCode = response.code()
                val body = response.body()
                // The whole body is read into memory before dispatchResponse applies the size
                // limit.
                val binaryData = body?.bytes()
                // headers 可能包含重复 key
                val headers = HeaderParser.toMultimap(response.headers())

                dispatchResponse(
                    statusCode,
                    binaryData,
                    headers,
                    responseType,
                    taskId,
                    enableChunked,
                    callback
                )
            } catch (e: Exception) {
                FLog.e(TAG, "onResponse : ${e.localizedMessage}")
                // Any exception while reading or dispatching reaches the caller as fail with its
                // message.
                handler.post(ExceptionNotifier(e))
            }
            requests.remove(requestKey)
        }

        private inner class ExceptionNotifier(private val e: Exception) :
            Runnable {

            override fun run() {
                callback.fail(e.localizedMessage.orEmpty())
            }
        }

        private inner class FailureNotifier(
            private val e: IOException,
            private val call: Call
        ) : Runnable {

            override fun run() {
                // Branch order decides the message: a DNS failure always reports unknownHost, even
                // after a cancel. A cancel is checked before the timeout check, so cancelling
                // during a read reports "abort" rather than "time out".
                when {
                    e is UnknownHostException -> callback.unknownHost("request:fail")
                    call.isCanceled() -> callback.fail("abort")
                    e is SocketTimeoutException -> callback.fail("time out")
                    e is SSLPeerUnverifiedException -> callback.onFail(apiFail(event, e))
                    else -> callback.fail(e.localizedMessage.orEmpty())
                }
                FLog.e(TAG, "request onFailure : ${e.localizedMessage}")
            }
        }
    }

    /**
     * Serves as the lazy initializer for handler, so the main-looper Handler is created only when
     * a result is first posted.
     */
    private object MainHandlerProvider : () -> Handler {

        override fun invoke(): Handler {
            return Handler(Looper.getMainLooper())
        }
    }

    /**
     * Runs on the main looper and hands the assembled result object to onSuccess.
     */
    private class SuccessCallbackTask(private val callback: ICallback, private val obj: JSONObject) : Runnable {

        override fun run() {
            callback.onSuccess(obj)
            FLog.d(TAG, "request onResponse : ${obj}")
        }
    }

    /**
     * Reports a JSON assembly error from dispatchResponse as a plain onFail, with no message.
     */
    private class FailureCallbackTask(private val e: JSONException, private val callback: ICallback) : Runnable {

        override fun run() {
            FLog.e(TAG, "request onResponse : ${e}")
            callback.onFail()
        }
    }
}
