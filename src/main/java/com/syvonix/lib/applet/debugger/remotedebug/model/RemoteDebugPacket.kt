/*
 * Holds the packet type codes used by the debugger messages. Protocol is the constructor's
 * default, and RemoteDebugMessages sends registration as type 1.
 */
package com.syvonix.lib.applet.debugger.remotedebug.model

/**
 * A packet between the app and the remote debugging server: [type] 0 carries a target's DevTools
 * message ([data], a [CrossTargetProtocolData]), 1 a channel registration, 2 a server event.
 */
class RemoteDebugPacket(val data: Any?, val type: Int = TYPE_PROTOCOL) {

    companion object {
        const val TYPE_PROTOCOL = 0
        const val TYPE_REGISTER = 1
        const val TYPE_EVENT = 2
    }
}
