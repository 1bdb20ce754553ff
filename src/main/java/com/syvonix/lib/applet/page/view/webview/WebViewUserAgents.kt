/*
 * Keeps a thread-safe, insertion-ordered set of script names that can only be cleared here, and
 * reads the platform's default web view user agent into FinAppEnv.
 */
package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.view.View
import android.webkit.WebSettings
import com.syvonix.lib.applet.main.FinAppEnv
import java.util.Collections

/**
 * The pages' web views' record of the scripts loaded into them (reset when the service injects its
 * packages anew), and the web views' user agent ([initUserAgent]).
 */
class WebViewUserAgents {

    /**
     * The synchronized wrapper lets threads other than the one that fills the set clear it.
     * LinkedHashSet keeps insertion order.
     */
    private val loadedJs = Collections.synchronizedSet(LinkedHashSet<String>())

    fun resetLoadedJs() {
        loadedJs.clear()
    }
}

/** Reads the system web view's user agent into [FinAppEnv.userAgent] (kept when it cannot be read). */
fun Context.initUserAgent() {
    try {
        // getDefaultUserAgent can throw when no web view provider is available.
        FinAppEnv.userAgent = WebSettings.getDefaultUserAgent(this)
    } catch (e: Exception) {
        // Without a web view provider the user agent stays unknown.
    }
}

/** [Context.initUserAgent] for this view's context. */
fun View.initUserAgent() = context.initUserAgent()
