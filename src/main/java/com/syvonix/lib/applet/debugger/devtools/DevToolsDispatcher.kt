/*
 * Holds a debug session's engine callback, its V8 messenger with that messenger's handler, and the
 * server socket, all in object-wide fields. init, setV8Messenger and setServerSocket fill these
 * fields, while sendMessageToDevTools and handleDevToolsMethod return without acting.
 */
package com.syvonix.lib.applet.debugger.devtools

import android.os.Handler
import com.syvonix.lib.applet.debugger.engine.DebugEngineCallback
import org.json.JSONObject

/**
 * Stand-in for the DevTools (Chrome DevTools Protocol) dispatcher between a remote-debug session and
 * the J2V8 debugger engine. A DevTools protocol implementation can't be rebuilt here: this is the
 * plainest type J2V8DebuggerEngine compiles against; it keeps what it is given and sends nothing.
 * (AppService never picks J2V8DebuggerEngine: the class it probes for is absent.)
 */
object DevToolsDispatcher {
    /**
     * All state is object-wide, so only one session is held at a time, and a new init replaces the
     * previous callback.
     */
    private var callback: DebugEngineCallback? = null
    private var messenger: V8Messenger? = null
    private var v8Handler: Handler? = null

    fun init(callback: DebugEngineCallback) {
        this.callback = callback
    }

    fun setV8Messenger(messenger: V8Messenger, v8Handler: Handler) {
        this.messenger = messenger
        this.v8Handler = v8Handler
    }

    /** Stand-in: there is no DevTools connection, so the message is dropped. */
    fun sendMessageToDevTools(message: String) {
    }

    /** Stand-in: no protocol method is handled here. */
    fun handleDevToolsMethod(method: String, message: JSONObject) {
    }

    /** The remote debugging server's socket, once the session has registered on it. */
    private var serverSocket: okhttp3.WebSocket? = null

    fun setServerSocket(socket: okhttp3.WebSocket) {
        serverSocket = socket
    }

    /** The remote-debug session ended: nothing of it is kept. */
    fun reset() {
        // Clears the socket, then clears the messenger, handler and callback through
        // onDevToolsDisconnect.
        serverSocket = null
        onDevToolsDisconnect()
    }

    /**
     * Leaves serverSocket set; only reset clears it.
     */
    fun onDevToolsDisconnect() {
        messenger = null
        v8Handler = null
        callback = null
    }
}
