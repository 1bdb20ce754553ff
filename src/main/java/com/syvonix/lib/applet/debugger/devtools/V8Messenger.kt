package com.syvonix.lib.applet.debugger.devtools

import android.os.Handler
import com.eclipsesource.v8.V8
import org.json.JSONObject

/**
 * Stand-in for the messenger between DevTools and a J2V8 runtime's inspector. A DevTools protocol
 * implementation can't be rebuilt here: this is the plainest type J2V8DebuggerEngine compiles
 * against; it holds the runtime and the main-thread handler and answers no message.
 */
class V8Messenger(val v8: V8, val mainHandler: Handler?) {

    /** Stand-in: the DevTools message is not passed to an inspector. */
    fun onReceiveMessageFromDevTools(message: String) {
    }

    /** Stand-in: the protocol method is not answered. */
    fun callMethod(id: Long, method: String, params: JSONObject?) {
    }
}
