/*
 * Captures a key, data and callback so that, once an AidlServer is supplied, they are dispatched
 * to that server.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.AidlServer
import com.syvonix.lib.applet.ipc.IpcCallback

internal class IpcDispatchLambda(
    private val key: String,
    private val data: String,
    private val callback: IpcCallback
) : (AidlServer) -> Unit {
    override fun invoke(server: AidlServer) {
        server.dispatch(key, data, callback)
    }
}
