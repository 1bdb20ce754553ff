/*
 * An OkHttp callback for the page-list request. A 2xx reply with a body hands the text to
 * callback.onSuccess. Any other reply gives onError with the HTTP code and whatever body came
 * back, and a transport failure gives onError with -1.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Hands the DevTools page list (the JSON text of the "json" endpoint) to [callback]; a failed
 * request or an error answer goes to its onError.
 */
internal class PageListResponseHandler(private val callback: FinSimpleCallback<String>) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, and with it the body, once the callback returns.
        response.use {
            val body = it.body()?.string()
            // A 404 with body "Not Found" gives onError(404, "Not Found"). A 200 without a body
            // also gives onError, with code 200 and null.
            if (it.isSuccessful && body != null) callback.onSuccess(body) else callback.onError(it.code(), body)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        FLog.e("PageListResponseHandler", "page list request failed: $e")
        // -1 marks the case where no HTTP reply arrived at all.
        callback.onError(-1, e.message)
    }
}
