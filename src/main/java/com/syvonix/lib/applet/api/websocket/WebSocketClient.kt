/*
 * Keeps an OkHttp WebSocket created through WebSocketFactory and relays its events to a
 * SocketCallback, tagging each event with socketId. connect builds a request from the URL, JSON
 * headers and subprotocols, then stores the socket that close, send and sendBytes later use. A
 * lazily built client carries 100-second timeouts, a 20-second ping, a hostname verifier from the
 * app context, and calls ignoreCertAuth when the config flag is set. ErrorFactory maps failures
 * into fixed SocketError values. Code 1004 is reported as a connect error and other codes as a
 * close, each followed by onDisconnected.
 */
package com.syvonix.lib.applet.api.websocket

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.network.AppContextInterceptor
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.WebSocketFactory
import com.syvonix.lib.applet.utils.OkHttpHelper
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

/**
 *
 * Desc: WebSocket Client
 *
 */
class WebSocketClient(
    val appContext: FinAppContext,
    val socketId: String,
    private val callback: SocketCallback
) {

    /**
     * Null until connect runs, and each connect replaces it. close, send and sendBytes therefore
     * act only on the latest socket, and they return false while it is null.
     */
    private var webSocket: WebSocket? = null
    /**
     * Built once on first use and shared by every connect. A per-call timeout never alters it,
     * because connect derives a copy via newBuilder.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder().apply {
            writeTimeout(100, TimeUnit.SECONDS)
            readTimeout(100, TimeUnit.SECONDS)
            connectTimeout(100, TimeUnit.SECONDS)
            pingInterval(20, TimeUnit.SECONDS)
        }.sslSocketCompat().hostnameVerifier(AppContextInterceptor(appContext)).apply {
            if (appContext.finAppConfig.isIgnoreWebviewCertAuth) {
                ignoreCertAuth()
            }
        }.build()
    }

    /**
     * Its error values are single shared instances, so every client returns the same objects for
     * the same failure kind.
     */
    companion object ErrorFactory {
        /**
         * desc is private and only surfaces through toString and equality; callers read errCode
         * and errMsg.
         */
        class SocketError(val errCode: Int, val errMsg: String, private val desc: String) {
            override fun toString(): String {
                return "WebSocketErr(errCode=$errCode, errMsg=$errMsg, desc=$desc)"
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SocketError) return false

                if (errCode != other.errCode) return false
                if (errMsg != other.errMsg) return false
                if (desc != other.desc) return false

                return true
            }

            override fun hashCode(): Int {
                var result = errCode
                result = 31 * result + errMsg.hashCode()
                result = 31 * result + desc.hashCode()
                return result
            }
        }

        /**
         * Branch order matters because ConnectException is a SocketException subclass; checking it
         * first keeps it out of the generic socket branch below.
         */
        fun toError(t: Throwable): SocketError {
            return when (t) {
                is ConnectException -> {
                    // Reads the cause's message, not the exception's own. A missing cause or
                    // message yields null and falls to ipFormatError.
                    val noRoute = t.cause?.message?.contains("No route to host")
                    if (noRoute == true) noRouteError else ipFormatError
                }
                is SocketTimeoutException -> {
                    timeoutError
                }
                // 服务器证书错误
                is SSLException -> {
                    sslError
                }
                is SocketException -> {
                    // 服务器主动断开连接
                    val serverClosed = t.message?.contains("Connection reset") == true
                    // Only a message containing "Connection reset" counts as a server disconnect;
                    // for example, "Socket closed" gives abnormalClosureError.
                    if (serverClosed) serverClosedError else abnormalClosureError
                }
                else -> {
                    // Any other throwable becomes abnormalClosureError with code 1006.
                    abnormalClosureError
                }
            }
        }

        /**
         * Every 1004 error below reaches onConnectError in the failure handler, while the 1006
         * ones reach onClose.
         */
        val ipFormatError =
            SocketError(
                1004,
                "open fail:_code:22_msg:Invalid argument",
                "连接异常-IP格式错误"
            )

        val noRouteError = SocketError(
            1004,
            "open fail: _code:113,_msg:No route to host",
            "连接异常-IP格式正确，但是IP无效"
        )

        val abnormalClosureError = SocketError(
            1006,
            "abnormal closure",
            "连接异常"
        )

        val serverClosedError = SocketError(
            1006,
            "",
            "连接异常-服务器断连"
        )

        val sslError = SocketError(
            1004,
            "open fail: _code:8,_msg:TLS handshake failed",
            "连接异常-SSL证书错误，wss格式不支持"
        )

        val timeoutError = SocketError(
            1004,
            "open fail:_code:23,_msg:The total timed out",
            "连接异常-超时(IP对,端口错)"
        )
    }

    fun connect(
        url: String, header: JSONObject?, protocols: List<String>?, timeout: Long?
    ): String? {
        // A null, zero or negative timeout keeps the shared client's 100-second values. For
        // example, a timeout of 5000 sets the connect, read and write timeouts to 5 seconds on a
        // copy only.
        val okHttpClient1 = if (timeout != null && timeout > 0) {
            this.okHttpClient.newBuilder()!!.apply {
                connectTimeout(timeout, TimeUnit.MILLISECONDS)
                readTimeout(timeout, TimeUnit.MILLISECONDS)
                writeTimeout(timeout, TimeUnit.MILLISECONDS)
            }
        } else {
            null
        }
        val okHttpClient = okHttpClient1?.build() ?: this.okHttpClient
        val request = Request.Builder().run {
            url(url)
            // headers() replaces all headers in the builder with the converted JSON map. It must
            // run before addHeader, or it would drop the protocol header.
            header?.let {
                headers(Headers.of(OkHttpHelper.jsonToMap(header)))
            }
            if (protocols != null) {
                // Blank entries are dropped: ["chat", " ", "v2"] becomes "chat, v2", and an
                // all-blank list adds no header.
                val okProtocols = protocols.filter {
                    it.isNotBlank()
                }
                if (okProtocols.isNotEmpty()) {
                    addHeader(
                        "Sec-WebSocket-Protocol", okProtocols.joinToString(", ")
                    )
                }
            }
            build()
        }
        webSocket = WebSocketFactory(okHttpClient).newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.d("WebSocketClient", "onOpen response=$response")
                // 握手成功回调
                val headers = response.headers()
                // Every response header is copied into the JSON, and put overwrites, so a repeated
                // header name keeps only its last value.
                val headersJson = JSONObject()
                for (i in 0 until headers.size()) {
                    headersJson.put(headers.name(i), headers.value(i))
                }
                callback.onOpen(socketId, headersJson)
            }

            // This only logs; the callback hears about the close in onClosed, once the close
            // handshake completes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.d("WebSocketClient", "onClosing code=$code, reason=$reason")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.d("WebSocketClient", "onMessage text=$text")
                callback.onMessage(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.d("WebSocketClient", "onMessage bytes=$bytes")
                callback.onMessageBytes(socketId, bytes)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                callback.onClose(socketId, code, reason)
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?
            ) {
                FLog.d("WebSocketClient", "onFailure error=$t, response=$response")
                // 1004 marks opening failures and goes to onConnectError, while everything else is
                // reported as a close carrying errMsg as the reason.
                val socketError = ErrorFactory.toError(t)
                if (socketError.errCode != 1004) {
                    callback.onClose(socketId, socketError.errCode, socketError.errMsg)
                } else {
                    callback.onConnectError(socketId, socketError.errCode, socketError.errMsg)
                }
                callback.onDisconnected(socketId)

                FLog.d("WebSocketClient", "onFailure error= $socketError")
            }
        })
        return null
    }

    fun close(code: Int, reason: String?): Boolean {
        // Returns false before connect, and also when OkHttp declines because a close is already
        // underway or done.
        return webSocket?.close(code, reason) == true
    }

    fun send(data: String): Boolean {
        // Returns false when no socket exists or OkHttp refuses the text, such as after closing or
        // when its outgoing queue is full.
        return webSocket?.send(data) == true
    }

    fun sendBytes(data: ByteString): Boolean {
        return webSocket?.send(data) == true
    }

    /**
     * Every method receives socketId, so one receiver can serve many clients. A failure yields
     * onClose or onConnectError and then onDisconnected, while a normal close yields onClose
     * alone.
     */
    interface SocketCallback {
        fun onOpen(sockId: String, header: JSONObject)
        fun onClose(sockId: String, code: Int, reason: String)
        fun onMessage(sockId: String, message: String)
        fun onMessageBytes(sockId: String, message: ByteString)
        fun onConnectError(sockId: String, code: Int, message: String)
        fun onDisconnected(sockId: String)
    }
}
