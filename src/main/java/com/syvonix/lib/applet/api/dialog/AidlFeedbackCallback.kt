/*
 * Turns one feedback outcome into a small JSON text with appId and submitted, and dispatches it
 * over the AIDL server with no callback of its own.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.ipc.AidlServer
import org.json.JSONObject

/**
 * Where the feedback that an applet's feedback button opened ends: its result (the applet and
 * whether the feedback was submitted) goes to the host app's applet-process call handler over
 * [server], as the call "feedback".
 */
class AidlFeedbackCallback(private val server: AidlServer) {

    fun onFeedbackResult(appId: String, submitted: Boolean) {
        server.dispatch("feedback", JSONObject().put("appId", appId).put("submitted", submitted).toString(), null)
    }
}
