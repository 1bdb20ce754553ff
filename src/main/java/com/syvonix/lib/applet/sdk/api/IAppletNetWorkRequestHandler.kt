/*
 * Lets a host run an applet's network calls itself: the SDK asks isAPIDelegated per API, and for a
 * delegated one passes the call's JSON parameters to the matching get…Result method, which reports
 * progress or body chunks along the way and the outcome through ResultDispatchCallback.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

/**
 * A host's handler (FinAppConfig.netWorkRequestHandlerClass, made by its no-argument constructor)
 * that may take over an applet's request, downloadFile and uploadFile calls: for each API it says
 * it takes ([isAPIDelegated]) it gets the call's parameters and answers through the callbacks.
 */
interface IAppletNetWorkRequestHandler {

    /** The APIs a handler can take over. */
    enum class DelegateNetWorkAPI {
        /**
         * Matches getRequestResult.
         */
        Request,
        /**
         * Matches getDownloadFileResult.
         */
        DownloadFile,
        /**
         * Matches getUploadFileResult.
         */
        UploadFile
    }

    /** True when the handler takes over [api]. */
    fun isAPIDelegated(api: DelegateNetWorkAPI): Boolean

    /** Runs the request [param] of the applet [appInfo]; the body comes as [resultCallback]'s data, parts as chunks. */
    fun getRequestResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        chunkedCallback: ChunkedDispatchCallback
    )

    /** Downloads what [param] asks for; [resultCallback]'s data is the path of the file downloaded. */
    fun getDownloadFileResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    /** Uploads the file [param] names (its "filePath" a local path); [resultCallback]'s data is the server's answer. */
    fun getUploadFileResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    /** Takes the end of a call: its [result], the server's [statusCode], [data] and [headers], and a [message] on failure. */
    interface ResultDispatchCallback {
        // statusCode, data and headers carry the server's answer; message matters when result is
        // FAILURE.
        fun dispatchResult(
            result: DelegateResult,
            statusCode: Int,
            data: String?,
            headers: Map<String, List<String>>?,
            message: String?
        )
    }

    /** Takes a part of a request's body as it arrives, and the end ([isCompleted]). */
    interface ChunkedDispatchCallback {
        /**
         * Called per chunk as it arrives; isCompleted true marks the end of the body, when data
         * may be null.
         */
        fun dispatchChunked(data: ByteArray?, isCompleted: Boolean)
    }

    /** Takes a transfer's progress, as the applet's "onTaskProgressUpdate" event carries it. */
    interface ProgressDispatchCallback {
        /**
         * Values may be null; the map holds the progress fields as key-value pairs.
         */
        fun dispatchProgress(progressInfo: Map<String, Any?>)
    }
}
