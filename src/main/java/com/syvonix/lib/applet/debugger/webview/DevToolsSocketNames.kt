/*
 * Builds socket names from the current process id. For example, pid 1234 with suffix "_net" gives
 * "webview_devtools_remote_1234_net", and an empty suffix gives the web views' own name.
 */
package com.syvonix.lib.applet.debugger.webview

import android.os.Process

/**
 * Names of the local (abstract) sockets DevTools endpoints of this process listen on: the web
 * views' own is "webview_devtools_remote_<pid>"; others add their [suffix] to it.
 */
object DevToolsSocketNames {

    fun socketName(suffix: String): String = "webview_devtools_remote_${Process.myPid()}$suffix"
}
