/*
 * Keeps one activity's sockets by socketId and acts as their single callback. Each public method
 * scans the list for the id. It returns null when the request is accepted, or an error string when
 * the id is unknown or already taken. A null result does not mean a connect or send has finished;
 * those outcomes arrive later only as events.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bridges socket events to onTCPEvent for the page; connect runs on a shared pool, sends run in
 * order on one thread per socket, callbacks run on the UI thread.
 */
class TCPSocketManager(
    private val activity: FinAppHomeActivity
) : TCPSocket.SocketCallback {

    companion object {
        /**
         * Shared by every manager in the process; a cached pool fits connect, since each task
         * holds a thread until its socket ends.
         */
        private val executorServiceLazy = lazy { Executors.newCachedThreadPool() }
        private val executorService: ExecutorService by executorServiceLazy
    }

    private val tcpSocketsLazy = lazy { mutableListOf<TCPSocket>() }
    private val tcpSockets: MutableList<TCPSocket> by tcpSocketsLazy

    /**
     * Created lazily on a socket's first send and shut down when that socket, or all sockets,
     * close.
     */
    private val socketExecutors = mutableMapOf<String, ExecutorService>()

    private fun executorFor(socketId: String): ExecutorService =
        socketExecutors.getOrPut(socketId) { Executors.newSingleThreadExecutor() }

    /**
     * A duplicate id returns an error and keeps the first socket in place.
     */
    fun createSocket(socketId: String): String? {
        val socket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        return if (socket == null) {
            tcpSockets.add(TCPSocket(socketId, this))
            null
        } else {
            "TCP Socket with socketId $socketId already exist"
        }
    }

    fun connectSocket(
        socketId: String,
        address: String,
        port: Int,
        timeout: Int
    ): String? {
        val socket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        return if (socket != null) {
            // Returning null right after queueing means connection results reach the page only
            // through onConnect, onError and onClose.
            executorService.execute {
                socket.connect(address, port, timeout)
            }
            null
        } else {
            socketNotFoundMessage(socketId)
        }
    }

    private fun socketNotFoundMessage(socketId: String) =
        "TCP Socket with socketId $socketId does not exist"

    fun sendSocketMessage(socketId: String, data: ByteArray): String? {
        val socket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        return if (socket != null) {
            // The write runs on the socket's own thread, after earlier sends.
            executorFor(socketId).execute {
                socket.send(data)
            }
            null
        } else {
            socketNotFoundMessage(socketId)
        }
    }

    override fun onConnect(socketId: String) {
        activity.runOnUiThread {
            val eventName = "onTCPEvent"
            // For example, socket "a" yields {"type":"onConnect","socketId":"a"}, and the trailing
            // 0 is the same for every event here.
            val payload = JSONObject().put("type", "onConnect").put("socketId", socketId).toString()
            activity.notifyServiceSubscribeHandler(eventName, payload, 0)
        }
    }

    override fun onClose(socketId: String) {
        activity.runOnUiThread {
            val eventName = "onTCPEvent"
            val payload = JSONObject().put("type", "onClose").put("socketId", socketId).toString()
            activity.notifyServiceSubscribeHandler(eventName, payload, 0)
        }
    }

    override fun onError(socketId: String, msg: String?, errCode: Int) {
        activity.runOnUiThread {
            val eventName = "onTCPEvent"
            val payload = JSONObject()
                .put("type", "onError")
                .put("socketId", socketId)
                .put("payload", JSONObject().put("errMsg", msg ?: "").put("errCode", errCode))
                .toString()
            activity.notifyServiceSubscribeHandler(eventName, payload, 0)
        }
    }

    override fun onMessage(socketId: String, value: JSONObject) {
        activity.runOnUiThread {
            val eventName = "onTCPEvent"
            val payload = JSONObject()
                .put("type", "onMessage")
                .put("socketId", socketId)
                .put("payload", value)
                .toString()
            activity.notifyServiceSubscribeHandler(eventName, payload, 0)
        }
    }

    fun closeAllSockets() {
        // Uses closeSocket rather than close, so connected stays true and no onClose is sent.
        // shutdown lets queued sends run but accepts no new ones.
        tcpSockets.forEach { it.closeSocket() }
        tcpSockets.clear()
        socketExecutors.values.forEach { it.shutdown() }
        socketExecutors.clear()
    }

    fun closeSocket(socketId: String): String? {
        val tcpSocket = tcpSockets.firstOrNull { it.getSocketId() == socketId }
        return if (tcpSocket != null) {
            // close sends onClose, or error -1 if the socket never connected, but the entry is
            // removed either way.
            tcpSocket.close()
            tcpSockets.remove(tcpSocket)
            socketExecutors.remove(socketId)?.shutdown()
            null
        } else {
            socketNotFoundMessage(socketId)
        }
    }
}
