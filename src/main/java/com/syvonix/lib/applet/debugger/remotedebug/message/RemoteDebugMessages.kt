package com.syvonix.lib.applet.debugger.remotedebug.message

import com.syvonix.lib.applet.debugger.remotedebug.model.RemoteDebugPacket
import org.json.JSONObject

/**
 * The messages the app sends the remote debugging server of its own accord.
 */
object RemoteDebugMessages {

    /** Joins the debugging channel [channelId] (the first message on a new server socket). */
    fun webSocketMessage(channelId: String): String =
        JSONObject()
            .put("type", RemoteDebugPacket.TYPE_REGISTER)
            .put("data", JSONObject().put("channelId", channelId))
            .toString()
}
