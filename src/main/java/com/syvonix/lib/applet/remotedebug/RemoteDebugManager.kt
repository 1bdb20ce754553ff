/*
 * Bridges a remote debugging server and the DevTools endpoints of this process's WebViews,
 * relaying Chrome DevTools Protocol messages in both directions. start opens one server WebSocket
 * per URL; the first to open becomes serverSocket, the rest are cancelled, and it registers
 * channelId. handleCdpMessage routes each server packet by its target to the local network,
 * runtime or dom socket, or to an attached Handler. Messages that arrive before a local socket is
 * ready wait in per-target queues guarded by per-target locks. Local replies are wrapped in
 * RemoteDebugPacket and sent back over serverSocket, and any connect or disconnect failure calls
 * stop and shows an exit dialog.
 */
package com.syvonix.lib.applet.remotedebug

import android.app.Dialog
import android.os.Handler
import android.os.Process
import android.os.RemoteException
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.debugger.DebuggerInitializer
import com.syvonix.lib.applet.debugger.devtools.CdpMethods
import com.syvonix.lib.applet.debugger.devtools.DevToolsDispatcher
import com.syvonix.lib.applet.debugger.inspector.protocol.module.ProtocolData
import com.syvonix.lib.applet.debugger.json.ObjectMapper
import com.syvonix.lib.applet.debugger.remotedebug.message.RemoteDebugMessages
import com.syvonix.lib.applet.debugger.remotedebug.model.CrossTargetProtocolData
import com.syvonix.lib.applet.debugger.remotedebug.model.RemoteDebugPacket
import com.syvonix.lib.applet.debugger.webview.DevToolsSocketNames
import com.syvonix.lib.applet.debugger.webview.NetworkInspector
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.tbs.WebView
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.widget.ConfirmDialog
import java.io.EOFException
import java.net.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single object, so only one debugging session exists per process and all state below is shared
 * by the server listener threads, the local socket threads and the main thread.
 */
internal object RemoteDebugManager {

    private const val TAG = "RemoteDebugManager"
    /**
     * Normal-closure status code from the WebSocket protocol, used with CLOSE_MESSAGE for every
     * socket this object closes itself.
     */
    private const val CODE_NORMAL_CLOSE = 1000
    private const val CLOSE_MESSAGE = "close"

    /**
     * Set true by start only after both arguments pass their checks, and false at the end of stop.
     * The connect and switch methods return early while it is false. It is volatile because OkHttp
     * callback threads read it.
     */
    @Volatile
    private var enabled = false

    /**
     * True only between the network socket's onOpen and the next closeNetworkSocket; while it is
     * false, messages for the network target are queued instead of sent.
     */
    @Volatile
    private var networkReady = false

    /**
     * Same rule as networkReady, but for the runtime socket opened by switchRuntimePage.
     */
    @Volatile
    private var runtimeReady = false

    /**
     * Assigned in start before any server socket is created. It is read when registering with the
     * server and when matching a peerSocketClosed event.
     */
    private lateinit var channelId: String

    /**
     * The one server connection that won the race and accepted the registration message; all
     * outgoing packets use it, and they are skipped through the safe call while it is null.
     */
    private var serverSocket: WebSocket? = null

    private var networkSocket: WebSocket? = null

    private var domSocket: WebSocket? = null

    private var runtimeSocket: WebSocket? = null

    /**
     * Kept so failure dialogs can be shown and the applet closed; stop sets it to null, which
     * disables further dialogs.
     */
    private var activity: FinAppHomeActivity? = null

    /**
     * When handlerAttached is true, runtime-target messages go to this Handler instead of the
     * runtime socket. Message codes used: 1 and 4 for CDP text, 3 once the server socket is
     * active, 5 on peerSocketClosed.
     */
    private var handler: Handler? = null

    /**
     * Copy-on-write so iterating one queue can't throw while another thread adds to it.
     * Flush-then-clear is still wrapped in the matching lock so no message is added between send
     * and clear.
     */
    private val pendingNetworkMessages by lazy {
        CopyOnWriteArrayList<String>()
    }

    private val pendingRuntimeMessages by lazy {
        CopyOnWriteArrayList<String>()
    }
    private val pendingDomMessages by lazy {
        CopyOnWriteArrayList<String>()
    }

    /**
     * Created fresh on each start and set to null by stop; every local connect or page fetch
     * returns early without it.
     */
    private var connection: DebugConnection? = null
    private var confirmDialog: Dialog? = null

    /**
     * Turns true once NetworkInspector reports ready and is never reset, so every later start
     * connects the network socket immediately.
     */
    private var networkEnabled: Boolean = false
    /**
     * Ensures WebView debugging is enabled and DebuggerInitializer runs only once per process,
     * even across several start calls.
     */
    private var webViewInitialized: Boolean = false

    /**
     * start resets this to false, so setHandler must be called after start for runtime messages to
     * go to the handler.
     */
    private var handlerAttached: Boolean = false

    /**
     * Holds the title (webViewId) of the page whose dom socket has opened. When it is non-null,
     * dom messages are sent directly instead of being queued, and switchDomPage compares against
     * it to skip reconnecting to the same page.
     */
    @Volatile
    private var currentPageId: String? = null

    private val currentAppContext: FinAppContext?
        get() = activity?.appContext


    /**
     * Returns at once when not enabled, so repeated calls do nothing. It cancels pending server
     * attempts, closes all four sockets, resets DevToolsDispatcher and empties each queue under
     * its lock. It clears enabled last.
     */
    fun stop() {
        if (!enabled) return
        confirmDialog?.dismiss()
        confirmDialog = null
        activity = null
        connection = null
        // Attempts still listed here have neither opened nor failed; once one opens,
        // activateServerSocket has already emptied this list.
        serverSockets.forEach {
            FLog.i(TAG, "cancel connecting serverSocket:${it.request().url()}")
            it.cancel()
        }
        serverSockets.clear()
        closeServerSocket()
        closeNetworkSocket()
        closeDomSocket()
        closeRuntimeSocket()
        handler = null
        DevToolsDispatcher.reset()
        currentPageId = null
        synchronized(networkLock) {
            pendingNetworkMessages.clear()
        }
        synchronized(runtimeLock) {
            pendingRuntimeMessages.clear()
        }
        synchronized(domLock) {
            pendingDomMessages.clear()
        }
        enabled = false
    }

    /**
     * activity is stored before validation so notifyIllegalArgument can show its dialog. Because
     * enabled is still false at that point, the stop inside that dialog path returns immediately.
     */
    fun start(activity: FinAppHomeActivity, channelId: String?, serverUrls: List<String>?) {
        this.activity = activity

        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            notifyIllegalArgument()
            return
        }
        if (serverUrls == null || serverUrls.isEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            notifyIllegalArgument()
            return
        }

        // Queues are emptied without taking locks here, since no local socket of this session has
        // been created yet.
        enabled = true
        pendingNetworkMessages.clear()
        pendingRuntimeMessages.clear()
        pendingDomMessages.clear()
        handlerAttached = false
        this.channelId = channelId
        connection = DebugConnection()

        if (!webViewInitialized) {
            WebView.applyDebuggingEnabled(true)
            // onReady may arrive on any thread; it is posted to the main thread and connects only
            // if a session is still enabled when it runs.
            DebuggerInitializer.initialize(activity.applicationContext, object : NetworkInspector.Callback {
                override fun onReady() {
                    runOnMainThread {
                        networkEnabled = true
                        if (enabled) {
                            connectNetworkSocket()
                        }
                    }
                }
            })
            webViewInitialized = true
        }

        // On later starts networkEnabled is already true and networkSocket was set to null by
        // stop, so the connection is made here instead of in onReady.
        if (networkEnabled && networkSocket == null) {
            connectNetworkSocket()
        }

        // Every URL gets its own attempt and they race. For example, with URLs A and B, whichever
        // opens first becomes serverSocket and the other is cancelled.
        serverUrls.forEach {
            connectServerSocket(it)
        }
    }

    /**
     * Skips the work when the page is already the open dom page. Otherwise it closes the dom
     * socket, fetches the DevTools page list asynchronously and opens a dom socket to the entry
     * whose title equals webViewId. If no title matches, no socket is opened.
     */
    fun switchDomPage(webViewId: String) {
        if (!enabled) return
        if (webViewId == currentPageId) return
        closeDomSocket()
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val pages = JSONArray(result)
                for (i in 0 until pages.length()) {
                    val page = pages.optJSONObject(i)
                    if (page?.optString("title") == webViewId) {
                        runOnMainThread {
                            // Posted to the main thread because onSuccess runs on an OkHttp thread
                            // while connectSocket assigns shared socket fields.
                            connectSocket("dom", webViewId, page.optString("id"))
                        }
                        break
                    }
                }
            }
        })
    }

    /**
     * Unlike switchDomPage there is no same-page check, so each call reconnects.
     * closeRuntimeSocket clears runtimeReady, so runtime messages queue until the new socket
     * opens.
     */
    fun switchRuntimePage(webViewId: String) {
        if (!enabled) return
        closeRuntimeSocket()
        fetchPageList(object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                val pages = JSONArray(result)
                for (i in 0 until pages.length()) {
                    val page = pages.optJSONObject(i)
                    if (page?.optString("title") == webViewId) {
                        runOnMainThread {
                            connectSocket("runtime", webViewId, page.optString("id"))
                        }
                        break
                    }
                }
            }
        })
    }

    fun setHandler(handler: Handler) {
        handlerAttached = true
        this.handler = handler
    }

    /**
     * Sent after a dom socket opens so the remote side reloads its DOM tree; the packet has only
     * the method name, with no id or params.
     */
    private fun notifyDomDocumentUpdated() {
        FLog.i(TAG, "notifyDomDocumentUpdated")
        val packet = RemoteDebugPacket(CrossTargetProtocolData("dom", ProtocolData(null, "DOM.documentUpdated", null)))
        val json = objectMapper.convertValue(packet, JSONObject::class.java).toString()
        FLog.i(TAG, "sent to server:$json \n${serverSocket?.send(json)}")
    }

    private fun notifyConnectFailure() {
        showConfirmExitDialog(R.string.fin_applet_remote_debug_connect_failure)
    }

    private fun notifyDisconnected() {
        showConfirmExitDialog(R.string.fin_applet_remote_debug_disconnected)
    }

    private fun notifyIllegalArgument() {
        showConfirmExitDialog(R.string.fin_applet_remote_debug_illegal_argument)
    }

    /**
     * Does nothing without an activity or while a dialog is already showing. Otherwise it calls
     * stop first, so the whole session is torn down before the user answers. Confirm closes the
     * applet after 250 ms and, 1000 ms later, asks the AIDL server to finish it. Cancel only
     * dismisses the dialog and leaves the session stopped.
     */
    private fun showConfirmExitDialog(titleId: Int) {
        val activity = this.activity ?: return
        if (confirmDialog?.isShowing == true) {
            return
        }
        stop()
        val content = AppletTextUtils.replaceAppletText(
            activity.getString(R.string.fin_applet_remote_debug_confirm_exit),
            FinAppEnv.finAppConfig.appletText
        )

        confirmDialog = ConfirmDialog(activity)
            .apply {
                // Unlimited lines so the replaced applet text is never cut off.
                setContentMaxLines(Int.MAX_VALUE)
                setTitle(titleId)
                setContent(content)
                setPositiveButton(
                    R.string.fin_applet_confirm,
                    object : ConfirmDialog.WidgetListener {
                        override fun onClick(title: String?, isVerScreenSwitch: Boolean) {
                            MainThreadHandler.get().postDelayed({
                                activity.closeApplet()
                                MainThreadHandler.get().postDelayed({
                                    activity.invokeAidlServerApi("finishRunningApplet") { server ->
                                        try {
                                            server.finishRunningApplet(activity.appContext?.appId)
                                        } catch (e: RemoteException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }, 1000)
                            }, 250)
                        }
                    }
                )
                setNegativeButton(R.string.fin_applet_cancel, null)
                // Clears the field on any dismissal so the isShowing check above allows the next
                // dialog.
                setOnDismissListener { confirmDialog = null }
                // Back press and outside touches can't dismiss it, so one of the two buttons must
                // be chosen.
                setCancelable(false)
                show()
            }
    }

    /**
     * Runs the block inline when already on the main looper's thread, otherwise posts it.
     * Main-thread callers therefore get synchronous execution, in order.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Thread.currentThread() != MainThreadHandler.get().looper.thread) {
            MainThreadHandler.get().post(
                Runnable(
                    block
                )
            )
        } else {
            block.invoke()
        }
    }

    // region handle socket message

    // type 0 carries a CDP message for a target, type 2 carries a server event
    private fun handleCdpMessage(text: String) {
        // Runs on the server socket's OkHttp reader thread. Example:
        // {"type":0,"data":{"target":"network","data":{"id":1,"method":"Network.enable"}}}
        // forwards the inner object's text to the network socket, or queues it.
        val packet = JSONObject(text)
        val type = packet.optInt("type", -1)

        if (type == 0) {
            val message = packet.optJSONObject("data")
            val cdpMessage = message?.optJSONObject("data") ?: return
            val cdpMessageText = cdpMessage.toString()
            when (message.optString("target") ?: return) {
                "network" -> {
                    // The queue is flushed before the new message under the same lock so queued
                    // messages keep their order. Monitors are reentrant, so flushPendingMessages
                    // can take networkLock again while it is held here.
                    if (networkReady) {
                        synchronized(networkLock) {
                            if (pendingNetworkMessages.isNotEmpty()) {
                                flushPendingMessages(SocketType.NETWORK)
                            }
                            FLog.i(
                                TAG,
                                "write to networkSocket:$cdpMessageText \n${networkSocket?.send(
                                    cdpMessageText
                                )}"
                            )
                        }
                    } else {
                        queuePendingMessage(SocketType.NETWORK, cdpMessageText)
                    }
                }
                "runtime" -> {
                    // With a handler attached, every runtime message goes to it as what 1,
                    // including Network.* methods, and nothing reaches the runtime socket.
                    if (handlerAttached) {
                        handler?.run {
                            sendMessage(obtainMessage(1, cdpMessageText))
                            // messages with the mode switch method are also forwarded as what = 4
                            if (message.optJSONObject("data")?.optString("method") == CdpMethods.SWITCH_MODE.method()) {
                                sendMessage(obtainMessage(4, cdpMessageText))
                            }
                        }
                        return
                    }
                    // Network.* methods are dropped for the runtime and dom targets; only the
                    // network target carries them.
                    val method = cdpMessage.optString("method")
                    if (!method.startsWith("Network.")) {
                        if (runtimeReady) {
                            synchronized(runtimeLock) {
                                if (pendingRuntimeMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketType.RUNTIME)
                                }
                                FLog.i(
                                    TAG,
                                    "write to runtimeSocket:$cdpMessageText \n${runtimeSocket?.send(
                                        cdpMessageText
                                    )}"
                                )
                            }
                        } else {
                            queuePendingMessage(SocketType.RUNTIME, cdpMessageText)
                        }
                    }
                }
                "dom" -> {
                    val method = cdpMessage.optString("method")
                    if (!method.startsWith("Network.")) {
                        // Dom readiness is keyed on currentPageId, which the dom socket's onOpen
                        // sets, rather than on a separate flag.
                        if (currentPageId != null) {
                            synchronized(domLock) {
                                if (pendingDomMessages.isNotEmpty()) {
                                    flushPendingMessages(SocketType.DOM)
                                }
                                FLog.i(
                                    TAG,
                                    "write to domSocket:$cdpMessageText \n${domSocket?.send(
                                        cdpMessageText
                                    )}"
                                )
                            }
                        } else {
                            queuePendingMessage(SocketType.DOM, cdpMessageText)
                        }
                    }
                }
                else -> {
                    // ignored
                }
            }
        } else if (type == 2) {
            // The handler gets what 5 for a peerSocketClosed event from any channel, but the
            // disconnect dialog only appears when the event names this session's channelId.
            val message = packet.optJSONObject("data")
            if (message?.optString("event") == "peerSocketClosed") {
                val messageData = message.optJSONObject("data") ?: return
                val messageCid = messageData.optString("channelId")
                handler?.apply {
                    sendMessage(obtainMessage(5))
                }
                if (messageCid == channelId) {
                    runOnMainThread { notifyDisconnected() }
                }
            }
        }
    }

    // endregion

    // region server socket

    private fun closeServerSocket() {
        // After this, outgoing packets are skipped until another socket is activated.
        serverSocket?.close(CODE_NORMAL_CLOSE, CLOSE_MESSAGE)
        serverSocket = null
    }

    /**
     * Server attempts that are still racing; it is emptied when one opens and shrinks as attempts
     * fail.
     */
    private val serverSockets = mutableListOf<WebSocket>()

    /**
     * Example: attempts A, B and C with B opening first; A and C are cancelled and the list is
     * cleared. B then sends the channel registration message. If OkHttp accepts it, B becomes
     * serverSocket; otherwise the connect failure dialog appears. The dispatcher and the what 3
     * message are only updated when a handler exists.
     */
    private fun activateServerSocket(socket: WebSocket) {
        serverSockets.forEach {
            if (it != socket) {
                FLog.i(TAG, "cancel connecting serverSocket:${it.request().url()}")
                it.cancel()
            }
        }
        serverSockets.clear()
        val dataText = RemoteDebugMessages.webSocketMessage(channelId)
        val sendOk = socket.send(dataText)
        FLog.i(TAG, "serverSocket send:$dataText \n$sendOk")
        if (sendOk) {
            serverSocket = socket
            handler?.run {
                DevToolsDispatcher.setServerSocket(socket)
                sendMessage(obtainMessage(3))
            }
        } else {
            notifyConnectFailure()
        }
    }

    /**
     * Converts RemoteDebugPacket instances into JSONObject for sending; created lazily and shared
     * by every socket listener.
     */
    private val objectMapper: ObjectMapper by lazy {
        ObjectMapper()
    }

    /**
     * Used only for server connections; local DevTools connections use the per-connection client
     * from buildHttpClient. Both bypass any configured proxy.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .build()
    }

    /**
     * A malformed URL makes Request.Builder throw, and the failure check is posted so it runs
     * after start has queued the remaining attempts. With URLs "bad" and a valid one, the list
     * still holds the valid attempt, so no dialog appears. If every URL is bad, the first posted
     * check shows the dialog and later checks stop at isShowing.
     */
    private fun connectServerSocket(url: String) {
        if (!enabled) return
        closeServerSocket()

        FLog.i(TAG, "connectToServerSocket url:$url")
        val request = try {
            Request.Builder()
                .url(url)
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.e(TAG, "connectToServerSocket error:$e")
            MainThreadHandler.get().post {
                if (serverSockets.isEmpty()) {
                    notifyConnectFailure()
                }
            }
            return
        }

        // Callbacks run on OkHttp threads. Everything except text messages is moved to the main
        // thread, where serverSockets and serverSocket are changed.
        val webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FLog.i(TAG, "serverSocket onOpen")
                runOnMainThread {
                    activateServerSocket(webSocket)
                }
            }

            // A close started by the server is treated as a lost session: the socket is dropped
            // and the disconnect dialog is shown.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket onClosing code:$code, reason:$reason")
                runOnMainThread {
                    closeServerSocket()
                    notifyDisconnected()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FLog.i(TAG, "serverSocket onMessage:$text")
                handleCdpMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FLog.i(TAG, "serverSocket onMessage bytes:${bytes}")

            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FLog.i(TAG, "serverSocket onClosed code:$code, reason:$reason")
                runOnMainThread {
                    closeServerSocket()
                    notifyDisconnected()
                }
            }

            // Before activation, a failed attempt is removed, and the failure dialog appears only
            // once every attempt has failed. After activation, only the active socket's failure
            // matters, so losers that failed because they were cancelled are ignored.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FLog.e(TAG, "serverSocket:$url onFailure error:$t, response:$response")

                runOnMainThread {
                    if (serverSocket == null) {
                        serverSockets.remove(webSocket)
                        if (serverSockets.isEmpty()) {
                            notifyConnectFailure()
                        }
                    } else {
                        if (webSocket == serverSocket) {
                            closeServerSocket()
                            notifyDisconnected()
                        }
                    }
                }
            }
        })
        serverSockets.add(webSocket)
    }

    // endregion

    // region network socket

    private fun closeNetworkSocket() {
        networkReady = false
        networkSocket?.close(CODE_NORMAL_CLOSE, CLOSE_MESSAGE)
        networkSocket = null
    }

    /**
     * Builds the inspector URL for the DevToolsSocketNames socket with suffix "_ide_remote". The
     * OkHttp client uses the connection as both its socket factory and its DNS resolver. It
     * returns without connecting after stop has set connection to null.
     */
    private fun connectNetworkSocket() {
        closeNetworkSocket()
        val cid = DevToolsSocketNames.socketName("_ide_remote")
        val connection = this.connection ?: return
        val url = connection.createUrl(cid, "inspector", null, null)
        FLog.i(TAG, "connectToNetworkSocket")
        networkSocket = buildHttpClient(connection).newWebSocket(
            Request.Builder()
                .url(url)
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    FLog.i(TAG, "networkSocket onOpen")
                    // onOpen runs on an OkHttp thread; the flush takes networkLock, so it can't
                    // interleave with handleCdpMessage sending on the same queue.
                    networkReady = true
                    flushPendingMessages(SocketType.NETWORK)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    FLog.i(TAG, "networkSocket onMessage:$text")
                    // Every reply and event from the local inspector is wrapped with target
                    // "network" and forwarded; nothing is sent while serverSocket is null.
                    val packet = RemoteDebugPacket(CrossTargetProtocolData("network", JSONObject(text)))
                    val json = objectMapper.convertValue(packet, JSONObject::class.java).toString()
                    FLog.i(TAG, "sent to server:$json \n${serverSocket?.send(json)}")
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    FLog.i(TAG, "networkSocket onMessage bytes:${bytes}")

                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    FLog.e(TAG, "networkSocket onFailure error:$t, response:$response")
                }


            }
        )
    }

    // endregion

    // region dom & runtime socket

    private fun closeDomSocket() {
        domSocket?.close(CODE_NORMAL_CLOSE, CLOSE_MESSAGE)
        domSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeReady = false
        runtimeSocket?.close(CODE_NORMAL_CLOSE, CLOSE_MESSAGE)
        runtimeSocket = null
    }

    // endregion

    // region http client

    private fun buildHttpClient(connection: DebugConnection): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(connection)
            .dns(connection)
            .proxy(Proxy.NO_PROXY)
            .build()
    }

    // endregion

    // region pending messages

    enum class SocketType {
        NETWORK,
        RUNTIME,
        DOM,
    }

    /**
     * One lock per target so queueing or flushing one target never blocks another.
     */
    private val networkLock = Any()
    private val runtimeLock = Any()
    private val domLock = Any()

    /**
     * Any type other than NETWORK or RUNTIME falls into the dom queue.
     */
    private fun queuePendingMessage(type: SocketType, text: String) {
        when (type) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    FLog.i(TAG, "pending network message:$text")
                    pendingNetworkMessages.add(text)
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    FLog.i(TAG, "pending runtime message:$text")
                    pendingRuntimeMessages.add(text)
                }
            }
            else -> {
                synchronized(domLock) {
                    FLog.i(TAG, "pending dom message:$text")
                    pendingDomMessages.add(text)
                }
            }
        }
    }

    /**
     * Sends queued texts in arrival order, then clears the list whatever each send returned. If
     * the socket is null, the safe call skips the send and the texts are still cleared.
     */
    private fun flushPendingMessages(type: SocketType) {

        when (type) {
            SocketType.NETWORK -> {
                synchronized(networkLock) {
                    pendingNetworkMessages.forEach { text ->
                        FLog.i(
                            TAG,
                            "write pending to networkSocket:$text \n${networkSocket?.send(text)}"
                        )

                    }
                    pendingNetworkMessages.clear()
                }
            }
            SocketType.RUNTIME -> {
                synchronized(runtimeLock) {
                    pendingRuntimeMessages.forEach { text ->
                        FLog.i(
                            TAG,
                            "write pending to runtimeSocket:$text \n${runtimeSocket?.send(text)}"
                        )
                    }
                    pendingRuntimeMessages.clear()
                }
            }
            else -> {
                synchronized(domLock) {
                    pendingDomMessages.forEach { text ->
                        FLog.i(TAG, "write pending to domSocket:$text \n${domSocket?.send(text)}")
                    }
                    pendingDomMessages.clear()
                }
            }
        }
    }

    // endregion


    private fun fetchPageList(callback: FinSimpleCallback<String>) {
        // The DevTools socket name is built from this process's id, so only pages of the current
        // process are listed.
        val cid = "webview_devtools_remote_${Process.myPid()}"

        val connection = this.connection ?: return
        // The "json" endpoint returns the page list. The request is enqueued, so the callback runs
        // later on an OkHttp thread, and nothing is called if connection is null.
        val url = connection.createUrl(cid, "json", null, null)
        buildHttpClient(connection).newCall(
            Request.Builder()
                .url(url)
                .header("Host", "")
                .build()
        ).enqueue(PageListResponseHandler(callback))
    }

    /**
     * Any type other than "runtime" is treated as dom. The socket field is assigned after
     * newWebSocket returns, and callers run this on the main thread.
     */
    private fun connectSocket(type: String, pageTitle: String, pageId: String) {
        if (!enabled) return
        val tag = if (type == "runtime") "runtimeSocket" else "domSocket"
        val cid = "webview_devtools_remote_${Process.myPid()}"
        val connection = this.connection ?: return
        val url = connection.createUrl(cid, "devtools", "page", pageId)
        FLog.i(TAG, "connectToSocket($type) pageId=$pageId")
        val socket = buildHttpClient(connection).newWebSocket(
            Request.Builder()
                .url(url)
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    FLog.i(TAG, "$tag onOpen")
                    // For dom, currentPageId is set before the flush. A message arriving at the
                    // same time then takes the direct path, which flushes the queue under domLock
                    // first, so order holds.
                    if (type == "runtime") {
                        runtimeReady = true
                        flushPendingMessages(SocketType.RUNTIME)
                    } else {
                        currentPageId = pageTitle
                        flushPendingMessages(SocketType.DOM)
                        notifyDomDocumentUpdated()
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "$tag onClosing code:$code, reason:$reason")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    FLog.i(TAG, "$tag onMessage:$text")
                    val json = JSONObject(text)

                    val method = json.optString("method")
                    // Network.* events from page sockets are not forwarded, because the network
                    // socket already reports them to the server.
                    if (!method.startsWith("Network.")) {
                        val packet = RemoteDebugPacket(CrossTargetProtocolData(type, json))
                        val protocolJson =
                            objectMapper.convertValue(packet, JSONObject::class.java).toString()
                        FLog.i(TAG, "sent to server:$protocolJson \n${serverSocket?.send(protocolJson)}")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    FLog.i(TAG, "$tag onMessage bytes:${bytes}")

                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    FLog.i(TAG, "$tag onClosed code:$code, reason:$reason")

                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // An EOFException is logged at info level as an ordinary close; other failures
                    // are logged as errors, and neither changes any state.
                    if (t is EOFException)
                        FLog.i(TAG, "$tag onFailure(EOF close)")
                    else
                        FLog.e(TAG, "$tag onFailure error:$t, response:$response")

                }
            }
        )
        // Replaces the field for this type; the previous socket was already closed by the switch
        // method that led here.
        if (type == "runtime") {
            runtimeSocket = socket
        } else {
            domSocket = socket
        }
    }

}
