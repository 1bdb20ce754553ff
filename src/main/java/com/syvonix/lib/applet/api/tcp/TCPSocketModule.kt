/*
 * Handles the page's four TCP calls. It creates the manager on the first invoke, reads socketId
 * and the other arguments from the JSON param, and turns the manager's null-or-message result into
 * onSuccess or fail. Success only means the request was registered or queued; connection results
 * arrive separately as onTCPEvent. onDestroy tears down all sockets.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class TCPSocketModule(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    companion object {
        private const val TAG = "TCPSocketModule"
    }

    private var tcpSocketManager: TCPSocketManager? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event:$event, param:$param")
        if (tcpSocketManager == null) {
            tcpSocketManager = TCPSocketManager(activity)
        }
        // optString gives an empty string when socketId is absent, and that empty string is then
        // used as an id.
        val socketId = param.optString("socketId")
        // Event names not listed here fall through without calling the callback.
        when (event) {
            "createTCPSocket" -> createSocket(socketId, callback)
            "connectTCPSocket" -> connectSocket(socketId, param, callback)
            "sendTCPMessage" -> sendMessage(socketId, param, callback)
            "closeTCPSocket" -> closeSocket(socketId, param, callback)
        }
    }

    private fun createSocket(socketId: String, callback: ICallback) {
        val errMsg = tcpSocketManager!!.createSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun closeSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val errMsg = tcpSocketManager!!.closeSocket(socketId)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun connectSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing port becomes -1, which TCPSocket later rejects with code -4 as an event, not
        // as a fail here.
        val port = param.optInt("port", -1)
        // The timeout is in seconds: a missing, zero or negative value becomes 2, and for example
        // 1.5 becomes 1500 ms below.
        var timeout = param.optDouble("timeout", 2.0)
        if (timeout <= 0) {
            timeout = 2.0
        }
        val errMsg = tcpSocketManager!!.connectSocket(socketId, address, port, (timeout * 1000).toInt())
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    private fun sendMessage(socketId: String, param: JSONObject, callback: ICallback) {
        // A null or missing message returns without calling either onSuccess or fail.
        if (param.isNull("message")) {
            return
        }
        val base64StrMsg = param.optString("message")
        val arrayBytesMsg = try {
            // The page sends bytes as Base64; malformed input throws IllegalArgumentException,
            // which is reported through fail before anything is queued.
            Base64.decode(base64StrMsg, Base64.DEFAULT)
        } catch (ex: IllegalArgumentException) {
            fail(callback, ex.message ?: "")
            return
        }
        val errMsg = tcpSocketManager!!.sendSocketMessage(socketId, arrayBytesMsg)
        if (errMsg == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    override fun onDestroy() {
        tcpSocketManager?.closeAllSockets()
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "createTCPSocket",
            "connectTCPSocket",
            "sendTCPMessage",
            "closeTCPSocket"
        )
    }
}
