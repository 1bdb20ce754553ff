package com.syvonix.lib.applet.remotedebug

/**
 * Issue 5's hand-over stand-in for remotedebug/RemoteDebugManager.kt, which comes in with the
 * debugger it drives (this file goes then). No remote-debug session is started in this build, so
 * there is never one for stop() to end.
 */
internal object RemoteDebugManager {

    fun stop() = Unit

    /** A remote-debug session for [activity] on [channelId]: none is started in this build. */
    fun start(activity: com.syvonix.lib.applet.main.FinAppHomeActivity, channelId: String?, serverUrls: List<String>?) = Unit

    /** The debug page shown for the service engine [webViewId]: none without a session. */
    fun switchRuntimePage(webViewId: String) = Unit

    /** The handler a debugger engine takes devtools messages on: unused without a session. */
    fun setHandler(handler: android.os.Handler) = Unit
}
