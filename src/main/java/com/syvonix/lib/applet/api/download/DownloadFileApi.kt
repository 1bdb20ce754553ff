/*
 * Accepts the downloadFile event and hands it to one FileDownloader built with the same context
 * and listener; other events fail. Destroying the api calls abortAll, and abort lets TaskAbortApi
 * stop a single download by its task id. A null context throws at construction because of the
 * non-null assertions.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class DownloadFileApi(context: Context?, apiListener: ApiListener) : BaseApi(context!!) {

    private val downloadHandler = FileDownloader(context!!, apiListener)

    private fun startDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadHandler.downloadFile(event, param, callback)
    }

    override fun apis(): Array<String> {
        return arrayOf("downloadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> {
                startDownload(event, param, callback)
            }
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        downloadHandler.abortAll()
    }

    fun abort(taskId: String) {
        downloadHandler.abortTask(taskId)
    }
}
