/*
 * Keeps the WebSocket clients of one FinAppHomeActivity and turns their callbacks into events for
 * the applet. The module calls createSocket, sendMessage, sendBinaryMessage and closeSocket with a
 * socketId. Each of these looks the client up in a list and returns null on success or an error
 * message. Client callbacks are posted with runOnUiThread and sent through the EventSender as
 * onSocketOpen, onSocketMessage, onSocketError or onSocketClose. A CloseInfo stored by putBean
 * after a requested close makes the later close event report the requested code and reason, and
 * stops error events, until onDisconnected removes it.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.main.EventSender
import com.syvonix.lib.applet.main.FinAppHomeActivity
import okio.ByteString
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class WebSocketManager(private val activity: FinAppHomeActivity) : WebSocketClient.SocketCallback {
    private val webSocketClients by lazy { SocketListFactory.instance() }
    private val eventSender: EventSender by lazy { EventSender.create(activity) }

    /**
     * Close code and reason saved per socketId after closeSocket succeeded; a key present here
     * means the applet asked for the close.
     */
    private val socketBeans = ConcurrentHashMap<String, CloseInfo>()

    /**
     * 移除Bean对象
     */
    private fun removeBean(socketId: String) {
        socketBeans.remove(socketId)
    }

    /**
     * 是否包含该Bean对象
     */
    private fun containsSocket(socketId: String): Boolean {
        return socketBeans.containsKey(socketId)
    }

    /**
     * 获取Bean对象，如果没有则创建默认对象
     */
    private fun getBeanOrDefault(socketId: String): CloseInfo {
        // Falls back to code 1000 with an empty reason when no entry exists for the socketId.
        return socketBeans[socketId] ?: CloseInfo(1000, "")
    }

    /**
     * 存储bean对象
     */
    fun putBean(socketId: String, bean: CloseInfo) {
        socketBeans[socketId] = bean
    }

    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        val socket = webSocketClients.find { it.socketId == socketId }
        return if (socket == null) {
            "WebSocket with socketId $socketId does not exist"
        } else {
            // The client leaves the list before close is attempted, so later sends or closes on
            // this socketId report it as missing even when close returns false.
            webSocketClients.remove(socket)
            if (!socket.close(code, reason)) {
                "failed to close"
            } else {
                null
            }
        }
    }

    fun createSocket(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? {
        val socketClient = webSocketClients.find { it.socketId == socketId }
        // When a client with this socketId already exists, that same object is reused: it is
        // removed, closed with code 1000, and then connected again to the new url.
        val socket = socketClient
            ?: WebSocketClient(activity.appContext, socketId, this)
        if (socketClient != null) {
            webSocketClients.remove(socketClient)
            socketClient.close(
                1000,
                "close last webSocket(socketId=$socketId) when createSocketTask"
            )
        }

        // A non-null result from connect is an error and is returned at once without listing the
        // client. On null the client is added to the list and null is returned.
        return socket.connect(url, header, protocols, timeout)?.also {
            return it
        } ?: webSocketClients.add(socket).run { null }
    }

    fun sendMessage(socketId: String, data: String): String? {
        val socket = webSocketClients.find { it.socketId == socketId }
        return if (socket == null) {
            "WebSocket with socketId $socketId does not exist"
        } else {
            if (!socket.send(data)) {
                "failed to send"
            } else {
                null
            }
        }
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        // Each callback builds and sends its event on the UI thread by posting the work with
        // runOnUiThread.
        activity.runOnUiThread {
            val param = JSONObject()
            param.put("socketId", socketId)
            param.put("header", header)
            eventSender.sendEvent("onSocketOpen", param.toString())
        }
    }

    /**
     * 连接错误分发事件
     */
    override fun onConnectError(socketId: String, errCode: Int, errMsg: String) {
        activity.runOnUiThread {
            val param = JSONObject().put("socketId", socketId).put("errCode", errCode).put("errMsg", errMsg)
            // 已调用closeSocket 不再分发onSocketError事件
            if (!containsSocket(socketId)) {
                eventSender.sendEvent("onSocketError", param.toString())
            }
        }
    }

    /**
     * 断开连接时清除该socket的Bean对象
     */
    override fun onDisconnected(socketId: String) {
        activity.runOnUiThread {
            removeBean(socketId)
        }
    }

    override fun onMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            val param = JSONObject()
            param.put("socketId", socketId)
            param.put("data", data)
            eventSender.sendEvent("onSocketMessage", param.toString())
        }
    }

    override fun onMessageBytes(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            val param = JSONObject()
            param.put("socketId", socketId)
            // Binary frames reach the applet as Base64 text with isBase64 set, the same flag that
            // sendSocketMessage reads for binary input.
            param.put("data", data.base64())
            param.put("isBase64", true)
            eventSender.sendEvent("onSocketMessage", param.toString())
        }
    }

    /**
     * 连接关闭分发事件
     */
    override fun onClose(socketId: String, code: Int, reason: String) {
        activity.runOnUiThread {
            val param = JSONObject()
            param.put("socketId", socketId)
            //判断之前是否主动调用过closeSocket，如果调用过则根据调用的code与reason进行分发
            //如果没调用过，则直接分发
            if (containsSocket(socketId)) {
                // For example, after closeSocket with code 3001 and reason "bye", a close reported
                // here with code 1000 is still dispatched as 3001 and "bye".
                val beanOrUnChecked = getBeanOrDefault(socketId)
                param.put("code", beanOrUnChecked.code)
                param.put("reason", beanOrUnChecked.reason)
            } else {
                param.put("code", code)
                param.put("reason", reason)
            }
            eventSender.sendEvent("onSocketClose", param.toString())
        }
    }

    fun destroy() {
        // Every listed client is closed with code 1000, and then the list and all saved close info
        // are cleared.
        webSocketClients.forEach {
            it.close(
                1000,
                "applet destroy"
            )
        }
        webSocketClients.clear()
        socketBeans.clear()
    }

    /**
     * Uses the same lookup and result rules as sendMessage, but sends the bytes as a binary frame.
     */
    fun sendBinaryMessage(socketId: String, data: ByteString): String? {
        val socket = webSocketClients.find { it.socketId == socketId }
        return if (socket == null) {
            "WebSocket with socketId $socketId does not exist"
        } else {
            if (!socket.sendBytes(data)) {
                "failed to send"
            } else {
                null
            }
        }
    }
}
