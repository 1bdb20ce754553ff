/*
 * Builds the Referer an applet's requests carry and reads a downloaded file's name from a
 * response. getReferer joins the store server, the applet id and the version into a page-frame
 * address. getFileName prefers the Content-Disposition filename, percent-decoding its starred
 * form, and falls back to the url's last path segment.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Response
import java.net.URLDecoder

/**
 * The headers an applet's requests carry for it.
 */
object HeaderUtils {

    /**
     * The Referer of the applet [appInfo]'s requests: its page frame under its store server
     * ("<store>/<appId>/<version>/page-frame.html"); "" when the applet has no id.
     */
    @JvmStatic
    fun getReferer(appInfo: FinAppInfo): String {
        if (appInfo.appId.isBlank()) return ""
        // Trailing slashes are dropped, so a server ending in '/' still gives exactly one slash
        // before the id.
        val server = appInfo.finStoreConfig.apiServer.trimEnd('/')
        return "$server/${appInfo.appId}/${appInfo.appVersion.orEmpty()}/page-frame.html"
    }
}

/** True when these headers have one named [key] (header names ignore case). */
fun Map<String, String>.hasKey(key: String): Boolean = keys.any { it.equals(key, true) }

/**
 * The name of the file [response] brings: the filename of its Content-Disposition, else the last
 * segment of its url's path.
 */
fun getFileName(response: Response): String {
    val disposition = response.header("Content-Disposition").orEmpty()
    // Matches both filename= and filename*=, with an optional UTF-8'' prefix and quotes; group 1
    // stops at a quote or semicolon, and the first match in the header wins.
    val named = Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(disposition)
    if (named != null) {
        val value = named.groupValues[1]
        val name = if (named.value.contains("*=")) {
            // Only the starred form is percent-decoded. '+' is escaped first so URLDecoder keeps
            // it as a plus instead of a space, and a malformed escape leaves the raw text.
            runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }.getOrDefault(value)
        } else {
            value
        }
        // Only the part after the last '/' is kept, so "a/b.txt" gives "b.txt".
        return name.substringAfterLast('/')
    }
    return response.request().url().pathSegments().lastOrNull().orEmpty()
}
