/*
 * A Java-callable facade over the string extensions. It covers null-to-empty and default
 * fallbacks, id fallback, page-path and url normalizing, the host's word for "mini-app", and url
 * scheme checks. Most members only forward to an extension function, while normalizeUrl and
 * toUrlPath do their own string work.
 */
package com.syvonix.lib.applet.modules.ext

/**
 * The text helpers of AppletTextUtils.kt under the class name Java-style callers use
 * (`AppletTextUtils.nullToEmpty(s)`).
 */
object AppletTextUtils {

    /**
     * Null gives "", through the String?.nullToEmpty extension.
     */
    @JvmStatic
    fun nullToEmpty(text: String?): String = text.nullToEmpty()

    /** [text], or [defaultValue] (empty unless given) when it is null or empty. */
    @JvmStatic
    @JvmOverloads
    fun orDefault(text: String?, defaultValue: String = ""): String = text.orDefault(defaultValue)

    /** [text], or what [provider] makes of it when it is null or empty. */
    @JvmStatic
    fun orElse(text: String?, provider: (String?) -> String): String = text.orElse(provider)

    /** True when [text] is neither null nor empty. */
    @JvmStatic
    fun hasText(text: String?): Boolean = !text.isNullOrEmpty()

    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    /**
     * Same result as nullToEmpty, and also reached through INSTANCE from Java.
     */
    fun orEmpty(text: String?): String = text.nullToEmpty()

    /** [id] when it is set (not blank), else [fallback]. */
    @JvmStatic
    fun resolveId(id: String?, fallback: String): String = if (id.isNullOrBlank()) fallback else id

    /** A page path as packages list their pages: no query, no ".html" ("a/b.html?x=1" gives "a/b"). */
    @JvmStatic
    fun normalizePath(path: String): String = path.pagePath()

    /** A message with the host's word for "mini-app" put in: see [formatText]. */
    @JvmStatic
    fun format(text: String): String = formatText(text)

    /** [text] with "mini-app" replaced by [appletText], the host's word for it, when one is set. */
    @JvmStatic
    fun replaceAppletText(text: String, appletText: String?): String = text.replaceApplet(appletText)

    /** The same as [replaceAppletText]. */
    @JvmStatic
    fun formatAppletText(text: String, appletText: String?): String = replaceAppletText(text, appletText)

    /** A page url as reports give it: no leading "/", ".html" taken off the path (the query kept); null stays null. */
    fun normalizeUrl(url: String?): String? {
        // A null url gives null rather than an empty string.
        url ?: return null
        // The leading slash goes first, then the query is cut off, so ".html" is only taken from
        // the end of the path: "/pages/a.html?x=1" gives the path "pages/a".
        val path = url.removePrefix("/").substringBefore("?").removeSuffix(".html")
        // The empty default means a url without "?" has no query. For the example the query is
        // "x=1", giving "pages/a?x=1". A trailing "?" leaves an empty query, so it is dropped.
        val query = url.substringAfter("?", "")
        return if (query.isEmpty()) path else "$path?$query"
    }

    /** The path part of a page url (no query); null stays null. */
    fun toUrlPath(url: String?): String? = url?.substringBefore("?")

    /** True for an "http:" or "https:" url. */
    @JvmStatic
    fun isNetworkUrl(url: String?): Boolean = url.isNetworkUrl()

    /** True for a "ws:" or "wss:" url. */
    @JvmStatic
    fun isWebSocketUrl(url: String?): Boolean = url.isWebSocketUrl()
}
