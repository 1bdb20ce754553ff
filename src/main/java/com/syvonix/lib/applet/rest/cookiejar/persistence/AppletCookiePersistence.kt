/*
 * Wraps an optional PersistentCookieStore for one applet's cookies. With a null context the store
 * is null, so loads answer empty and saves do nothing.
 */
package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context
import okhttp3.Cookie

/**
 * Keeps an applet's persistent cookies in the [PersistentCookieStore]; without a context (no
 * applet screen) cookies live only in memory.
 */
class AppletCookiePersistence(context: Context?) {

    /**
     * Built on the application context, so the store does not hold on to the screen's context.
     */
    private val store = context?.let { PersistentCookieStore(it.applicationContext) }

    /**
     * Empty when there is no store.
     */
    fun load(appId: String): List<Cookie> = store?.load(appId).orEmpty()

    fun save(appId: String, cookies: List<Cookie>) {
        // An empty list writes nothing, so saving no cookies leaves the stored ones in place.
        if (cookies.isNotEmpty()) {
            store?.save(appId, cookies)
        }
    }
}
