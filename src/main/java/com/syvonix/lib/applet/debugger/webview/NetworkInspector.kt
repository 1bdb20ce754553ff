/*
 * Holds only the readiness callback interface and has no state of its own.
 */
package com.syvonix.lib.applet.debugger.webview

/**
 * Stand-in for the debugger's network inspector: only what the remote debugger is told of it, that
 * it is ready ([Callback.onReady]).
 */
object NetworkInspector {

    interface Callback {
        fun onReady()
    }
}
