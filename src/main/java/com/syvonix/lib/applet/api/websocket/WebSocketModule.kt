/*
 * Handles the applet's createSocketTask, closeSocket and sendSocketMessage calls by checking their
 * JSON parameters and passing them to a WebSocketManager. invoke creates that manager on the first
 * call and routes by event name. Each handler reports a non-null manager result through fail and a
 * null result through onSuccess. Socket creation first needs a domain checker, a WebSocket url and
 * a permitted domain, and it adds a Referer header and a default timeout. onDestroy closes the
 * sockets only if a call has created the manager.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.jsonArrayToList
import com.syvonix.lib.applet.modules.log.FLog
import okio.ByteString
import com.syvonix.lib.applet.utils.HeaderUtils
import org.json.JSONObject

class WebSocketModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    private val appContext: FinAppContext = activity.appContext
    private lateinit var webSocketManager: WebSocketManager

    companion object {
        private const val TAG = "WebSocketModule"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        // The manager is created once and kept. onDestroy checks the same flag, because reading an
        // uninitialized lateinit property throws.
        if (!this::webSocketManager.isInitialized) {
            webSocketManager = WebSocketManager(activity)
        }

        // Event names not matched here get no callback at all.
        when (event) {
            "createSocketTask" -> {
                handleCreateSocketTask(param, callback)
            }
            "closeSocket" -> {
                handleCloseSocket(param, callback)
            }
            "sendSocketMessage" -> {
                handleSendSocketMessage(param, callback)
            }
        }
    }

    private fun handleSendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        // With isBase64 the data is decoded and sent as a binary frame; otherwise the string is
        // sent as text.
        val result = if (param.optBoolean("isBase64")) {
            val byteArray = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (ex: IllegalArgumentException) {
                // Malformed Base64 fails the call and returns from the whole handler, so nothing
                // is sent.
                fail(callback, ex.message ?: "")
                return
            }
            webSocketManager.sendBinaryMessage(
                socketId,
                ByteString.of(byteArray, 0, byteArray.size)
            )
        } else {
            webSocketManager.sendMessage(
                socketId,
                data
            )
        }
        if (result != null) {
            fail(callback, result)
        } else {
            callback.onSuccess(null)
        }
    }

    private fun handleCloseSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val code = param.optInt("code", 1000)
        // && binds tighter than ||, so 1000 and 3000 to 4999 pass, while 1001 fails the first part
        // and 5000 fails the second.
        if (code != 1000 && 3000 > code || 4999 < code)
            fail(
                callback,
                "closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999"
            )
        else {
            val reason = param.optString("reason")

            val result = webSocketManager.closeSocket(
                socketId,
                code,
                reason
            )

            if (result != null) {
                fail(callback, result)
            } else {
                // Saved only after a successful close, so the later onSocketClose reports this
                // code and reason and onSocketError is no longer sent.
                webSocketManager.putBean(socketId, CloseInfo(code, reason))
                callback.onSuccess(null)
            }
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "createSocketTask",
            "closeSocket",
            "sendSocketMessage"
        )
    }

    private fun handleCreateSocketTask(param: JSONObject, callback: ICallback) {
        // Without a domain checker the call fails with no message, before the url is read.
        val appInfo = (appContext as FinAppContextInner).getDomainChecker()
        if (appInfo == null) {
            callback.onFail()
            return
        }
        val url = param.optString("url")
        // The url must first pass the WebSocket url check and then the domain check, and each
        // failure is reported as an illegal domain.
        if (!AppletTextUtils.isWebSocketUrl(url)) {
            illegalDomain(callback, url)
            return
        }
        val status = appInfo.check(url)
        if (!status.isLegal()) {
            illegalDomain(callback, "createSocketTask", status)
            return
        }
        val socketId = param.optString("socketId")
        val header = param.optJSONObject("header") ?: JSONObject()
        val referer = HeaderUtils.getReferer(appContext.finAppInfo)
        if (referer.isNotEmpty()) {
            header.put("Referer", referer)
        }
        val protocols = param.optJSONArray("protocols")
        // optLong gives 0 when timeout is absent, so a missing, zero or negative value becomes
        // 60000.
        var timeout = param.optLong("timeout")
        if (timeout <= 0) {
            timeout = 60 * 1000
        }
        try {
            val result = webSocketManager.createSocket(
                socketId,
                url,
                header,
                protocols.jsonArrayToList(),
                timeout
            )

            if (result != null) {
                fail(callback, result)
            } else {
                callback.onSuccess(null)
            }
        } catch (ex: Exception) {
            // Any exception thrown while creating or connecting the socket is reported as a
            // failure with its message, or an empty one.
            fail(callback, ex.message ?: "")
        }
    }

    override fun onDestroy() {
        // Skipped when no call has reached invoke, since then no manager or socket exists.
        if (this::webSocketManager.isInitialized) {
            webSocketManager.destroy()
        }
    }
}
