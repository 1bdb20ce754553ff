package com.syvonix.lib.applet.api.bridge

import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * The callback of a call that came through a JS bridge: the answer goes back into that bridge
 * (a service engine, a page, a `<web-view>`'s web page), which [getBridge] names.
 */
interface WebViewCallback : ICallback {

    /** The bridge the call came through. */
    fun getBridge(): IBridge
}
