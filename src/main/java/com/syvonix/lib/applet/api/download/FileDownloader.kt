package com.syvonix.lib.applet.api.download

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.network.RedirectInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.OkHttpHelper
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.getFileName
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.hasKey
import com.syvonix.lib.applet.utils.withProgressListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONException
import org.json.JSONObject

/**
 * The context must be a FinAppHomeActivity, because downloadFile casts it without a check and a
 * ClassCastException would follow otherwise.
 */
class FileDownloader(private val context: Context, private val mApiListener: ApiListener) {

    /**
     * Maps a task key to its running call. The key is the taskId, or the current millisecond time
     * when taskId is empty. Only the OkHttp path adds entries, so delegated downloads cannot be
     * aborted here.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    /**
     * Both providers are built lazily from the listener's app config on first use, so that config
     * must be ready before the first download.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, mApiListener.getAppConfig())
    }
    private val usrDirProvider: AppletUsrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(context, mApiListener.getAppConfig())
    }

    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val finAppletContainer = (context as FinAppHomeActivity).finAppletContainer
        val appConfig = finAppletContainer.finAppConfig
        val finAppInfo = (context as FinAppHomeActivity).mFinAppInfo

        val filePath = param.optString("filePath")
        if (!filePath.isNullOrEmpty() && !filePath.startsWith("finfile://usr/")) {
            callback.fail("permission denied, open $filePath")
            return
        }

        val taskId = param.optString("taskId")
        // Downloads go to the temp directory by default and to the user directory when a filePath
        // was given.
        var destDir = tempDirProvider.getDirForWrite().absolutePath
        if (!filePath.isNullOrEmpty()) {
            destDir = usrDirProvider.getDirForWrite().absolutePath
        }
        if (TextUtils.isEmpty(destDir)) {
            callback.onFail()
            return
        }

        // The delegate is looked up before the url, timeout and domain checks, so a delegated
        // download receives the raw param even when url is blank or invalid.
        val delegateHandler = findDelegateHandler(event, appConfig)
        if (delegateHandler != null) {
            delegateDownload(delegateHandler, finAppInfo, param, callback, taskId, filePath, destDir)
            return
        }

        val url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // A missing, zero or negative timeout falls back to 60000 ms. The same value is used for
        // connect, read and write below.
        var timeout = param.optLong("timeout")
        if (timeout <= 0L) {
            timeout = 60000L
        }
        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        val appContext = mApiListener.getAppContext() as FinAppContextInner
        val engine = appContext.getDomainChecker()
        if (engine == null) {
            callback.onFail()
            return
        }

        // Any URL whose domain the checker rejects is refused before a request is built.
        val result = engine.check(url)
        if (!result.isLegal()) {
            illegalDomain(callback, event, result)
            return
        }

        val headerMap = param.optJSONObject("header")

        // Later putAll calls override earlier keys. The default User-Agent is overridden by the
        // app config headers, and both are overridden by the per-request header JSON. Referer is
        // added only when no entry already has that key.
        val map = mutableMapOf(
            "User-Agent" to RequestDispatcher.userAgent
        )
        map.putAll(appConfig.header.orEmpty())
        map.putAll(OkHttpHelper.jsonToMap(headerMap))
        val referer = HeaderUtils.getReferer(finAppInfo)
        if (!map.hasKey("Referer") && referer.isNotEmpty()) {
            map["Referer"] = referer
        }
        // Headers.of rejects header names or values it considers invalid with
        // IllegalArgumentException, and that message is returned as the failure.
        val headers = try {
            Headers.of(map)
        } catch (e: IllegalArgumentException) {
            callback.fail(e.message.orEmpty())
            return
        }

        val request = Request.Builder()
            .headers(headers)
            .url(url)
            .build()

        val builder = mApiListener.getAppContext().okHttpUtil.okHttpClient.withProgressListener(object : ProgressListener {
            private var lastUpdate = 0L

            override fun update(bytesWritten: Long, contentLength: Long, done: Boolean) {
                // Throttle progress events to one per 200 ms, except for the final one
                if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                    return
                }
                lastUpdate = System.currentTimeMillis()

                // Progress stops once the task has been aborted or completed, because its entry
                // has left requests. When taskId is empty the key is a timestamp, so no progress
                // events are sent at all.
                if (!requests.containsKey(taskId)) {
                    return
                }

                val map = mutableMapOf<String, Any?>()
                map["taskId"] = taskId
                // 512 of 2048 bytes gives 25. A content length of 0 divides by 1 instead. An
                // unknown length of -1 gives a negative value, which is clamped to 0, and the
                // expected total is also reported as 0.
                var progress = bytesWritten * 100 / (if (contentLength != 0L) contentLength else 1)
                progress = if (progress < 0) 0 else progress
                map["progress"] = progress
                map["totalBytesWritten"] = bytesWritten
                map["totalBytesExpectedToWrite"] = if (contentLength < 0) 0 else contentLength

                MainThreadHandler.getHandler().post {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskProgressUpdate",
                        gSon.toJson(map),
                        0,
                        null
                    )
                }
            }
        }).newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(RedirectInterceptor())

        if (appConfig.isIgnoreWebviewCertAuth) {
            builder.ignoreCertAuth()
        }

        val client = builder.build()
        val call = client.newCall(request)
        // The call is registered before enqueue, so the progress listener's containsKey check
        // already passes on the first update.
        val key = if (taskId.isNullOrEmpty()) "${System.currentTimeMillis()}" else taskId
        requests[key] = call
        call.enqueue(DownloadCallback(callback, event, key, taskId, filePath, destDir))
    }

    /**
     * Posts an onTaskHeadersReceived event on the main thread. The safe cast makes it do nothing
     * when context is not a FinAppHomeActivity.
     */
    private fun notifyHeadersReceived(statusCode: Int, responseInfo: ResponseInfo, taskId: String) {
        val header = responseInfo.header
        val cookies = responseInfo.cookies
        MainThreadHandler.getHandler().post {
            (context as? FinAppHomeActivity)?.subscribeHandler(
                "onTaskHeadersReceived",
                JSONObject().put("statusCode", statusCode)
                    .put("taskId", taskId)
                    .put("header", header)
                    .put("cookies", cookies)
                    .toString(),
                0,
                null
            )
        }
    }

    /**
     * The delegate performs the transfer and returns a local file path. That file is copied into
     * destDir, and the result is reported in the same form as an OkHttp download. Progress maps
     * from the delegate are forwarded unchanged.
     */
    private fun delegateDownload(
        delegateHandler: IAppletNetWorkRequestHandler,
        finAppInfo: FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String,
        destDir: String
    ) {
        delegateHandler.getDownloadFileResult(
            finAppInfo,
            param,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override
                fun dispatchResult(
                    delegateResult: DelegateResult,
                    statusCode: Int,
                    tempFilePath: String?,
                    headers: Map<String, List<String>>?,
                    errMsg: String?
                ) {
                    if (delegateResult != DelegateResult.SUCCESS) {
                        callback.fail(errMsg.orEmpty())
                        return
                    }

                    if (tempFilePath.isNullOrEmpty()) {
                        callback.fail("downloadFile path is not empty")
                        return
                    }

                    try {
                        val srcFile = File(tempFilePath)
                        if (!srcFile.exists() || !srcFile.isFile) {
                            callback.fail("downloadFile is not exists")
                            return
                        }

                        // Header events are sent only after the delegate file has been confirmed
                        // to exist.
                        val responseInfo = HeaderParser.parse(headers.orEmpty())
                        notifyHeadersReceived(statusCode, responseInfo, taskId)

                        val fileName = resolveFileName(srcFile.name, filePath)
                        val destFile = resolveDestFile(destDir, fileName)
                        // Overwrite is enabled, so an existing file with the same resolved name is
                        // replaced.
                        srcFile.copyTo(destFile, true)

                        val destPath = toFinFilePath(destFile, filePath)

                        dispatchSuccess(destPath, statusCode, filePath, responseInfo, callback)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.fail(e.message.orEmpty())
                    }
                }
            },
            object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                override fun dispatchProgress(progressInfo: Map<String, Any?>) {
                    MainThreadHandler.getHandler().post {
                        (context as? FinAppHomeActivity)?.subscribeHandler(
                            "onTaskProgressUpdate",
                            gSon.toJson(progressInfo),
                            0,
                            null
                        )
                    }
                }
            }
        )
    }

    /**
     * Always posts to the main thread. SuccessNotifier then decides between onSuccess and onFail
     * depending on whether a path was produced.
     */
    private fun dispatchSuccess(
        tempFilePath: String?,
        statusCode: Int,
        filePath: String?,
        responseInfo: ResponseInfo,
        callback: ICallback
    ) {
        MainThreadHandler.getHandler().post(SuccessNotifier(tempFilePath, statusCode, responseInfo, filePath, callback))
    }

    private fun resolveFileName(fileName: String, filePath: String): String {
        val destName = "tmp_${System.currentTimeMillis()}$fileName"
        return if (filePath.isNotEmpty()) {
            filePath.substringAfter("finfile://usr/")
        } else {
            destName
        }
    }

    /**
     * Both paths are canonicalized, so a name such as "../x" that escapes destDir throws
     * IOException. A name that resolves to destDir itself also fails, because the check requires a
     * separator after the base.
     */
    @Throws(IOException::class)
    private fun resolveDestFile(destDir: String, fileName: String): File {
        val base = File(destDir).canonicalFile
        val target = File(base, fileName).canonicalFile
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IOException("permission denied, open $fileName")
        }
        return File(destDir, fileName)
    }

    private fun toFinFilePath(file: File?, filePath: String): String? {
        return if (file != null && file.exists()) {
            val tempFilePath = "finfile://${file.name}"
            if (filePath.isNotEmpty()) {
                "finfile://usr/" + file.name
            } else {
                tempFilePath
            }
        } else {
            null
        }
    }

    /**
     * Runs on the main thread. It replies with statusCode, header and cookies, plus either the
     * caller's filePath or the temp finfile path. A blank path or a JSONException leads to onFail.
     */
    private class SuccessNotifier(
        private val tempFilePath: String?,
        private val statusCode: Int,
        private val responseInfo: ResponseInfo,
        private val filePath: String?,
        private val callback: ICallback
    ) : Runnable {
        override fun run() {
            if (!tempFilePath.isNullOrBlank()) {
                val result = JSONObject()
                try {
                    result.put("statusCode", statusCode)
                        .put("header", responseInfo.header)
                        .put("cookies", responseInfo.cookies)
                    if (filePath?.isNotEmpty() == true) {
                        result.put("filePath", filePath)
                    } else {
                        result.put("tempFilePath", tempFilePath)
                    }
                    callback.onSuccess(result)
                    return
                } catch (e: JSONException) {
                    FLog.e(TAG, "downloadFile assemble result exception!")
                }
            }
            callback.onFail()
        }
    }

    /**
     * A handler is used only for the "downloadFile" event, and only when it reports the
     * DownloadFile API as delegated.
     */
    private fun findDelegateHandler(
        event: String,
        appConfig: FinAppConfig
    ): IAppletNetWorkRequestHandler? {
        val handler = NetworkRequestHandlerLoader.loadHandler(appConfig.netWorkRequestHandlerClass)
        return when {
            event == "downloadFile" && handler?.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile) == true -> handler
            else -> null
        }
    }

    /**
     * OkHttp invokes these methods on its own threads. taskKey identifies the entry to remove from
     * requests, while taskId is what gets echoed in events.
     */
    private inner class DownloadCallback(
        private val callback: ICallback,
        private val event: String,
        private val taskKey: String,
        private val taskId: String,
        private val filePath: String,
        private val destDir: String
    ) : Callback {

        /**
         * The failure is posted first, and the entry is removed afterwards from the network
         * thread.
         */
        override fun onFailure(call: Call, e: IOException) {
            MainThreadHandler.getHandler().post(FailureNotifier(e, call))
            requests.remove(taskKey)
        }

        /**
         * The status code is not checked. Any response body is written to disk and reported
         * through dispatchSuccess, with the status code included in the result.
         */
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            val headers = response.headers()
            val headersMap = HeaderParser.toMultimap(headers)
            val responseInfo = HeaderParser.parse(headersMap)

            notifyHeadersReceived(statusCode, responseInfo, taskId)

            var destFile: File? = null
            var inputStream: InputStream? = null
            var fos: FileOutputStream? = null
            try {
                val fileName = getFileName(response)
                val resolvedFileName = resolveFileName(fileName, filePath)
                val file = resolveDestFile(destDir, resolvedFileName)
                val body = response.body()
                inputStream = body!!.byteStream()
                fos = FileOutputStream(file)

                // Copies in 4 KiB chunks until read returns -1 at end of stream.
                val buffer = ByteArray(4 * 1024)
                var len = inputStream.read(buffer)
                while (len >= 0) {
                    fos.write(buffer, 0, len)
                    len = inputStream.read(buffer)
                }
                fos.flush()
                // destFile is assigned only after the whole body has been written and flushed, so
                // a partial write is never reported as a path.
                destFile = file
            } catch (e: IOException) {
                // destFile stays null, so the task is reported as failed
            } finally {
                IoUtils.closeQuietly(inputStream, fos)
            }

            val tempFilePath = toFinFilePath(destFile, filePath)

            dispatchSuccess(tempFilePath, statusCode, filePath, responseInfo, callback)

            // The entry is removed only after dispatching, so progress events may still pass the
            // containsKey check until then.
            requests.remove(taskKey)
        }

        /**
         * UnknownHostException is checked first, then cancellation, timeout and SSL peer errors.
         * Any other IOException is reported with its message.
         */
        private inner class FailureNotifier(private val e: IOException, private val call: Call) : Runnable {
            override fun run() {
                when (e) {
                    is UnknownHostException -> callback.unknownHost("downloadFile:fail download fail:")
                    else -> when {
                        call.isCanceled() -> callback.fail("abort")
                        e is SocketTimeoutException -> callback.fail("fail:time out")
                        e is SSLPeerUnverifiedException -> callback.onFail(apiFail(event, e))
                        else -> callback.fail(e.message.orEmpty())
                    }
                }
                FLog.e(TAG, "download onFailure : ${e.localizedMessage}")
            }
        }
    }

    /**
     * Cancelling an enqueued OkHttp call normally ends in onFailure with isCanceled true, which
     * FailureNotifier reports as "abort".
     */
    fun abortTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every tracked call, then empties the map.
     */
    fun abortAll() {
        requests.forEach { (_, call) ->
            call.cancel()
        }
        requests.clear()
    }

    companion object {
        private const val TAG = "DownloadModuleHandler"
    }
}
