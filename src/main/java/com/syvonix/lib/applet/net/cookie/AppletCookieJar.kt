/*
 * Loads an applet's stored cookies into memory once, then serves requests from the memory copy and
 * writes new persistent cookies through to storage. Every entry point calls ensureLoaded first, so
 * the order of calls does not matter.
 */
package com.syvonix.lib.applet.net.cookie

import com.syvonix.lib.applet.net.cookie.cache.CookieCache
import com.syvonix.lib.applet.rest.cookiejar.persistence.AppletCookiePersistence
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * One applet's cookie jar: cookies live in [cache], and the persistent ones are also kept by
 * [persistence] so they outlive the process. Stored cookies are loaded on first use.
 */
class AppletCookieJar(
    private val appId: String,
    private val cache: CookieCache,
    private val persistence: AppletCookiePersistence
) : AppletTaskHandler {

    private var loaded = false

    @Synchronized
    private fun ensureLoaded() {
        // The method is synchronized, so two first requests load only once. If load throws, loaded
        // stays false and the next call tries again.
        if (!loaded) {
            cache.addAll(persistence.load(appId))
            loaded = true
        }
    }

    /** Loads the applet's stored cookies now rather than at its first request. */
    override fun start(appId: String) = ensureLoaded()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        ensureLoaded()
        cache.addAll(cookies)
        // Session cookies stay in memory only; persistence gets just this response's persistent
        // ones.
        persistence.save(appId, cookies.filter { it.persistent() })
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        ensureLoaded()
        return cache.valid().filter { it.matches(url) }
    }
}
