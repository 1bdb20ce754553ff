/*
 * Keeps the network inspector callback passed to initialize and does nothing else with it; the
 * context goes unused.
 */
package com.syvonix.lib.applet.debugger

import android.content.Context
import com.syvonix.lib.applet.debugger.webview.NetworkInspector

/**
 * Stand-in for the start-up of the debugger's network inspector (a DevTools "Network" endpoint the
 * remote debugger reaches over a local socket). A DevTools protocol implementation is not rebuilt
 * here: the callback is kept, no inspector starts, so it never becomes ready and no network socket
 * is opened.
 */
object DebuggerInitializer {

    /**
     * Held object-wide, so each initialize call replaces the previous callback.
     */
    private var callback: NetworkInspector.Callback? = null

    fun initialize(context: Context, callback: NetworkInspector.Callback) {
        this.callback = callback
    }
}
