/*
 * Keeps cookies in an insertion-ordered map keyed by name, domain and path, behind the object's
 * lock.
 */
package com.syvonix.lib.applet.net.cookie.cache

import okhttp3.Cookie

/**
 * An applet's cookies in memory; a cookie with the same name, domain and path replaces the older
 * one.
 */
class CookieCache {

    private val cookies = LinkedHashMap<String, Cookie>()

    @Synchronized
    fun addAll(newCookies: Collection<Cookie>) {
        // A replaced cookie keeps its old place in the order.
        newCookies.forEach { cookies[key(it)] = it }
    }

    /** Drops expired cookies and returns the rest. */
    @Synchronized
    fun valid(now: Long = System.currentTimeMillis()): List<Cookie> {
        // Expiry is strict: a cookie whose expiry equals now survives this pass.
        cookies.values.removeAll { it.expiresAt() < now }
        return cookies.values.toList()
    }

    private fun key(cookie: Cookie) = "${cookie.name()}|${cookie.domain()}|${cookie.path()}"
}
