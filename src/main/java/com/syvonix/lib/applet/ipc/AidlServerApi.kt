package com.syvonix.lib.applet.ipc

/**
 * A call to the host's [AidlServer] waiting for the service connection.
 */
data class AidlServerApi(val apiName: String, val api: (AidlServer) -> Any?)
