package com.syvonix.lib.applet.remotedebug

/**
 * Issue 5's hand-over stand-in for remotedebug/RemoteDebugManager.kt, which comes in with the
 * debugger it drives (this file goes then). No remote-debug session is started in this build, so
 * there is never one for stop() to end.
 */
internal object RemoteDebugManager {

    fun stop() = Unit
}
