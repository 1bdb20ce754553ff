/*
 * Expires stored cookies domain by domain through the system cookie manager.
 */
package com.syvonix.lib.applet.modules.webview

import android.webkit.CookieManager

/** The web views' cookie store (the system one), as the X5 start-up clears it for some domains. */
class WebViewCookieManager {

    /**
     * Expires every cookie the store holds for each of [domains] (a cookie is removed by setting
     * it again with a date in the past), then writes the store.
     */
    fun removeCookies(domains: List<String>) {
        val cookieManager = CookieManager.getInstance()
        domains.forEach { domain ->
            val url = if (domain.contains("://")) domain else "https://$domain"
            // getCookie returns text like "n1=v1; n2=v2". Each part's text before "=" is taken as
            // a name, and blank names are skipped.
            cookieManager.getCookie(url)?.split(";")?.forEach { cookie ->
                val name = cookie.substringBefore("=").trim()
                if (name.isNotEmpty()) {
                    cookieManager.setCookie(url, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
                }
            }
        }
        cookieManager.flush()
    }
}
