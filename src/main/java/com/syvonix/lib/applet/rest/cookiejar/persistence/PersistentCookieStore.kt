/*
 * Keeps cookies in one private preferences file, under keys of the form "appId|name|domain|path"
 * whose values are the cookie's Set-Cookie text. A cookie with the same name, domain and path
 * overwrites the earlier one. Expired cookies stay stored and are only filtered out on load.
 * remove and clear delete by key prefix or delete everything.
 */
package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * The applets' persistent cookies in one shared-preferences file, each entry keyed by applet id,
 * name, domain and path and holding the cookie in Set-Cookie form.
 */
class PersistentCookieStore(context: Context) {

    private val prefs = context.getSharedPreferences("fin_applet_cookies", Context.MODE_PRIVATE)

    /** The applet's stored cookies that have not expired. */
    fun load(appId: String): List<Cookie> {
        // The trailing "|" keeps applet "app1" from matching the keys of "app10".
        val prefix = "$appId|"
        val now = System.currentTimeMillis()
        return prefs.all.filterKeys { it.startsWith(prefix) }.mapNotNull { (key, value) ->
            val domain = key.split("|").getOrNull(2) ?: return@mapNotNull null
            // The URL exists only so that Cookie.parse has a host to check the cookie's domain
            // against.
            val url = HttpUrl.parse("https://$domain/") ?: return@mapNotNull null
            // A value that is not a string, or text that does not parse as a cookie, yields null
            // and is dropped.
            Cookie.parse(url, value as? String ?: return@mapNotNull null)
        }.filter { it.expiresAt() >= now }
    }

    fun save(appId: String, cookies: List<Cookie>) {
        val editor = prefs.edit()
        // Set-Cookie text written by Cookie.toString keeps the expiry, so load can filter on it.
        cookies.forEach { editor.putString("$appId|${it.name()}|${it.domain()}|${it.path()}", it.toString()) }
        editor.apply()
    }

    /** Forgets every cookie of the applet. */
    fun remove(appId: String) {
        val editor = prefs.edit()
        // Uses the same "appId|" prefix as load.
        prefs.all.keys.filter { it.startsWith("$appId|") }.forEach { editor.remove(it) }
        editor.apply()
    }

    /** Forgets every applet's cookies. */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
