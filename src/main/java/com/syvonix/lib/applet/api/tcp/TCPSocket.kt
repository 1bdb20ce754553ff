/*
 * Opens one outbound TCP connection per instance and reports everything that happens to it through
 * a SocketCallback. connect screens the port and the resolved address, connects with a timeout,
 * then stays in receiveLoop on the calling thread, turning each read into a JSON message with a
 * Base64 body. The connected flag is set only by notifyConnected and cleared only by close. It
 * gates send and close, and decides whether a read exception is reported. Failures reach onError
 * with negative or positive codes, and some paths also send onClose.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class TCPSocket(
    private val socketId: String,
    private val callback: SocketCallback
) {

    /**
     * Receives every event of a socket, tagged with the socketId given at construction; calls
     * arrive on whichever thread runs connect, receiveLoop, send or close.
     */
    interface SocketCallback {
        fun onClose(socketId: String)
        fun onError(socketId: String, msg: String?, errCode: Int)
        fun onConnect(socketId: String)
        fun onMessage(socketId: String, value: JSONObject)
    }

    companion object {
        private const val TAG = "TCPSocket"
    }

    // Ports that sockets are not allowed to connect to
    private val forbiddenPortsLazy = lazy {
        intArrayOf(
            1099, 1433, 1521, 1719, 1720, 1723, 2049, 2375, 3128, 3306, 3389, 3659, 4045,
            5060, 5061, 5432, 5984, 6379, 6000, 6566, 7001, 7002, 8443, 8888, 9200, 9300, 10051,
            10080, 11211, 27017, 27018, 27019
        )
    }

    private val forbiddenPorts: IntArray by forbiddenPortsLazy

    /**
     * True from a successful connect until close; the peer ending the stream does not clear it.
     */
    private var connected = false

    /**
     * Assigned only after Socket.connect succeeds, so closeSocket before that does nothing.
     */
    private var socket: Socket? = null

    private fun notifyClosed() {
        callback.onClose(socketId)
    }

    private fun notifyError(msg: String, errCode: Int) {
        callback.onError(socketId, msg, errCode)
    }

    private fun notifyConnected() {
        connected = true
        callback.onConnect(socketId)
    }

    /**
     * After connecting it enters receiveLoop on the same thread, so it blocks its caller for the
     * whole life of the connection.
     */
    fun connect(address: String, port: Int, timeout: Int) {
        if (connected) {
            notifyError("this socket tcp has already connected", -1)
            return
        }
        // Rejects ports 1024 and below, the listed ports, and all of 8000..8100 with code -4. For
        // example, 8080 fails here while 8101 passes. The module's default port of -1 also fails
        // here, so it never reaches Socket and its IllegalArgumentException.
        if (port <= 1024 || forbiddenPorts.contains(port) || port in 8000..8100) {
            FLog.d(TAG, "connect fail: 禁止的端口")
            notifyError("connect fail: invalid address $address:$port", -4)
            return
        }

        val inetAddress: InetAddress
        try {
            inetAddress = InetAddress.getByName(address)
            if (inetAddress.isLoopbackAddress || inetAddress.isAnyLocalAddress) {
                FLog.d(TAG, "connect fail: 回环地址")
                notifyError("connect fail: invalid address $address:$port", -4)
                return
            }
        } catch (e: Exception) {
            FLog.d(TAG, "connect fail: 无法解析ip地址")
            notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
            return
        }

        try {
            val socket = Socket()
            // The timeout is in milliseconds, because the module multiplies seconds by 1000;
            // Socket.connect treats 0 as no limit.
            socket.connect(InetSocketAddress(inetAddress, port), timeout)
            // Stored before the checks below, so closeSocket can reach it even while receiveLoop
            // is blocked reading.
            this.socket = socket

            val remoteAddress = socket.inetAddress
            val localAddress = socket.localAddress

            // Compares the textual remote and local addresses after connecting, which catches this
            // device's own non-loopback address; the result is error -2 followed by onClose.
            if (remoteAddress.hostAddress == localAddress.hostAddress) {
                FLog.d(TAG, "connect fail: 禁止与本机IP通信")
                notifyError("connect socket fail: Connection refused", -2)
                notifyClosed()
                return
            }

            notifyConnected()

            // Blocks here until the stream ends or a read fails; receiveLoop reports those cases
            // itself, so onClose is not sent for them.
            receiveLoop(socket)
        } catch (e: Exception) {
            // Maps failure types to codes: 2 for a bad argument, 1 for an unresolved host, and -2
            // for a timeout or any other connect failure. Every branch is then followed by
            // onClose.
            when (e) {
                is IllegalArgumentException -> notifyError("invalid port \"$port\"", 2)
                is UnknownHostException -> {
                    FLog.d(TAG, "connect fail: 未知Host")
                    notifyError("connect socket getaddrinfo fail: ${e.message}", 1)
                }
                is SocketTimeoutException -> notifyError("connect socket fail: timeout", -2)
                else -> notifyError("connect socket fail: ${e.message}", -2)
            }
            notifyClosed()
        }
    }

    /**
     * Closes the raw socket without touching connected or sending any event; closing makes a read
     * blocked in receiveLoop throw.
     */
    fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
            // close failures are ignored
        }
    }

    fun getSocketId(): String = socketId

    /**
     * Captures both endpoints once, then reads up to 4096 bytes per call. Each read becomes one
     * onMessage, so a message may hold part of one peer send or pieces of several.
     */
    private fun receiveLoop(socket: Socket) {
        val remoteAddress = socket.inetAddress
        val remoteIP = remoteAddress.hostAddress
        // Any address that is not IPv4 is labelled IPv6.
        val remoteFamily = if (remoteAddress is Inet4Address) "IPv4" else "IPv6"
        val remotePort = socket.port
        val localAddress = socket.localAddress
        val localIP = localAddress.hostAddress
        val localFamily = if (localAddress is Inet4Address) "IPv4" else "IPv6"
        val localPort = socket.localPort

        val inputStream: InputStream
        try {
            inputStream = socket.getInputStream()
        } catch (e: Exception) {
            notifyError("recv socket fail: ${e.message}", -2)
            return
        }

        val buffer = ByteArray(1024 * 4)
        try {
            var size = inputStream.read(buffer)
            while (size != -1) {
                // Only the first size bytes are encoded, so leftover bytes from an earlier, longer
                // read in the reused buffer never enter the message.
                val base64Str = Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP)

                // For example, a 5-byte read yields 8 Base64 characters in message and size 5 at
                // both the top level and inside remoteInfo.
                val msg = JSONObject()
                    .put("message", base64Str)
                    .put("remoteInfo",
                        JSONObject()
                            .put("address", remoteIP)
                            .put("port", remotePort)
                            .put("family", remoteFamily)
                            .put("size", size)
                    )
                    .put("localInfo",
                        JSONObject()
                            .put("address", localIP)
                            .put("port", localPort)
                            .put("family", localFamily)
                    )
                    .put("size", size)

                callback.onMessage(socketId, msg)

                size = inputStream.read(buffer)
            }
            // A read of -1 means the peer closed its side; this is reported as error -2 rather
            // than as onClose.
            notifyError("recv socket fail: remote socket $socketId closed", -2)
        } catch (e: Exception) {
            try {
                // a socket closed on purpose is not reported as an error
                if (connected) {
                    notifyError("recv socket fail: ${e.message}", -2)
                }
            } catch (e: Exception) {
                notifyError("recv socket fail: ${e.message}", -2)
            }
        }
    }

    /**
     * Writes the whole array on the caller's thread. Before a connection exists, or after close,
     * it returns error -1 instead.
     */
    fun send(data: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }

        val activeSocket = this.socket ?: return
        try {
            activeSocket.getOutputStream().write(data)
        } catch (e: Exception) {
            notifyError("send socket fail: ${e.message}", -2)
        }
    }

    /**
     * Clears connected before closing, so the read exception this causes in receiveLoop is not
     * reported, and then sends onClose. A second call gets error -1.
     */
    fun close() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }
        connected = false
        closeSocket()
        notifyClosed()
    }
}
