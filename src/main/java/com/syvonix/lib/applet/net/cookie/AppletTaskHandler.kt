package com.syvonix.lib.applet.net.cookie

import okhttp3.CookieJar

/**
 * An applet's cookie jar, as the shared per-applet map holds it.
 */
interface AppletTaskHandler : CookieJar {

    /** The applet [appId] has started: the handler makes its stored state ready. */
    fun start(appId: String)
}
