/*
 * Handles the taskAbort event by routing a task id to the request, download or upload handler
 * given at construction. The type defaults to "request". An unknown type, a missing handler or an
 * empty task id does nothing.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class TaskAbortApi(
    context: Context,
    private val requestHandler: RequestHandler?,
    private val downloadHandler: DownloadFileApi?,
    private val uploadHandler: UploadModule?
) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        // A missing taskId reads as an empty string, so such calls are skipped.
        if (!taskId.isNullOrEmpty() && type != null) {
            // Route the abort to the handler that owns the task type
            when (type) {
                "request" -> requestHandler?.abort(taskId)
                "downloadFile" -> downloadHandler?.abort(taskId)
                "uploadFile" -> uploadHandler?.cancelTask(taskId)
            }
        }
    }
}
