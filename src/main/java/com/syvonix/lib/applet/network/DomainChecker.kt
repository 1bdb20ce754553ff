/*
 * Decides whether a url may be reached by comparing its host and port with the service domains
 * that an applet's store release lists. of builds a checker from the release JSON kept in the
 * applet's info map. A missing or unreadable release gives an empty list, so check then allows
 * everything.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.FinStoreApp
import java.net.URI

/**
 * Checks the urls an applet's requests, downloads, uploads and sockets go to against the service
 * domains of its store release (customData.appRuntimeDomain.service). An entry is a host or a
 * url ("https://api.example.com:8443"); a url matches it when its host is the entry's, and its
 * port too when the entry names one. A release that lists no service domains restricts nothing.
 */
class DomainChecker(
    private val serviceDomains: List<String>,
    /** The release's other domain lists by kind ("business": the pages a `<web-view>` may show). */
    private val domainsByType: Map<String, List<String>> = emptyMap()
) {

    /** The first domain the release lists of [type] ("business", "whitelist", "blacklist"); null when it lists none. */
    fun getUrl(type: String): String? = domainsByType[type]?.firstOrNull()

    /** Whether [url] may be reached; the result names the url. */
    fun check(url: String): Result {
        // No service domains means no restriction, even for a url that would not parse.
        if (serviceDomains.isEmpty()) {
            return Result(url, true)
        }
        // A url without a host, such as a bare path, is refused.
        val target = parse(url) ?: return Result(url, false)
        val legal = serviceDomains.any { entry ->
            val allowed = parse(if (entry.contains("://")) entry else "http://$entry")
            allowed != null && allowed.host.equals(target.host, true) && (allowed.port < 0 || allowed.port == portOf(target))
        }
        return Result(url, legal)
    }

    /** [uri]'s port, or its scheme's default one. */
    private fun portOf(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        // Any other scheme, including ws and http, counts as port 80.
        uri.scheme.equals("https", true) || uri.scheme.equals("wss", true) -> 443
        else -> 80
    }

    /** [url] as a URI with a host; null when it has none. */
    private fun parse(url: String): URI? = try {
        URI(url.trim()).takeIf { it.host != null }
    } catch (e: Exception) {
        null
    }

    /** The answer for [url]: whether it is legal; its text is the url, as the failure names it. */
    class Result(private val url: String, private val legal: Boolean) {

        fun isLegal(): Boolean = legal

        override fun toString(): String = url
    }

    companion object {
        /** The checker of the applet [appInfo], from the store release its record keeps under info["finStoreApp"]. */
        fun of(appInfo: FinAppInfo): DomainChecker {
            // A non-string or malformed finStoreApp value yields no release rather than an error.
            val release = try {
                (appInfo.info?.get("finStoreApp") as? String)?.let { gSon.fromJson(it, FinStoreApp::class.java) }
            } catch (e: Exception) {
                null
            }
            val domains = release?.customData?.appRuntimeDomain
            // Blank entries are dropped from every list, so a service list of only blanks
            // restricts nothing.
            return DomainChecker(
                domains?.service?.domains.orEmpty().filter { it.isNotBlank() },
                mapOf(
                    "business" to domains?.business?.domains.orEmpty().filter { it.isNotBlank() },
                    "whitelist" to domains?.whitelist?.domains.orEmpty().filter { it.isNotBlank() },
                    "blacklist" to domains?.blacklist?.domains.orEmpty().filter { it.isNotBlank() }
                )
            )
        }
    }
}
