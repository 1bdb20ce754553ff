/*
 * Helpers for the applet's string handling: file names and extensions from paths, page paths with
 * the query and .html or .js suffixes removed, checks on URL kinds, query parsing, null and empty
 * defaults, and replacement of the mini-app wording with a configured alias. Most path helpers
 * turn null or blank input into "" and cut at the first "?" before working on suffixes.
 * resolveAppletText reads its alias from the applet process config or from the client config,
 * depending on which process it runs in.
 */
package com.syvonix.lib.applet.modules.ext

import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import java.net.URL

/**
 * Works only on the last path segment. "a/b.tar.gz" gives "gz", while "a/b" and "a/b." both give
 * null.
 */
fun String.fileExt(): String? = substringAfterLast("/").substringAfterLast(".", "").ifBlank { null }

fun String.fileName(): String? = substringAfterLast("/").ifBlank { null }

/**
 * Matches only percent-encoded http or https scheme prefixes, ignoring case, such as
 * "https%3A%2F%2Fhost".
 */
fun String?.isHttpEncodedUrl(): Boolean {
    return this?.let {
        it.startsWith("https%3A%2F%2F", true) || it.startsWith("http%3A%2F%2F", true)
    } ?: false
}

fun String?.isBraceWrapped(): Boolean {
    return this?.let {
        it.isNotBlank() && it.startsWith("{") && it.endsWith("}")
    } ?: false
}

fun String?.isWebSocketUrl(): Boolean {
    this ?: return false
    return startsWith("ws:") || startsWith("wss:")
}

/**
 * Both checks must pass. The Android WEB_URL pattern accepts "example.com", but java.net.URL
 * rejects it because it has no protocol, so the result is false.
 */
fun String?.isValidWebUrl(): Boolean {
    this ?: return false
    if (!Patterns.WEB_URL.matcher(this).matches()) {
        return false
    }
    return try {
        URL(this)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * "pages/index.html?x=1" becomes "pages/index".
 */
fun String?.pagePath(): String {
    return if (this.isNullOrBlank()) ""
    else substringBefore("?").removeSuffix(".html").ifBlank { "" }
}

/**
 * The suffix checks test the whole string, query included, so "a.html?x=1" comes back unchanged. A
 * later matching suffix check overrides an earlier result.
 */
fun String?.trimPageSuffix(): String {
    return if (this.isNullOrBlank()) ""
    else {
        var result: String? = if (this.endsWith(".html")) {
            substringBefore("?").removeSuffix(".html")
        } else this
        if (this.endsWith(".webview.js")) {
            result = substringBefore("?").removeSuffix(".webview.js")
        }
        if (this.endsWith(".appservice.js")) {
            result = substringBefore("?").removeSuffix(".appservice.js")
        }
        result?.ifBlank { "" } ?: ""
    }
}

/**
 * "page?x=1" becomes "page.html". "?x=1" leaves nothing before the query, so the non-local return
 * gives "".
 */
fun String?.ensureHtmlSuffix(): String {
    return if (this.isNullOrBlank()) ""
    else {
        val result = substringBefore("?").ifBlank { return "" }
        if (!result.endsWith(".html")) result + ".html"
        else result
    }
}

/**
 * Keeps only pieces with exactly one "=", and values are not URL-decoded. "a=1&b&c=2=3" gives
 * {a=1}, and for a duplicate key the later value wins.
 */
fun String.parseQuery(): Map<String, String> {
    return split("&").mapNotNull {
        val entry = it.split("=")
        if (entry.size == 2) entry[0] to entry[1]
        else null
    }.toMap()
}

/**
 * Removes every ".html", not only a trailing one.
 */
fun String?.removeHtmlExt(): String {
    return if (this.isNullOrBlank()) ""
    else replace(".html", "")
}

fun String?.stripQuery(): String {
    return if (this.isNullOrBlank()) ""
    else substringBefore("?")
}

///////////////////////  string  //////////////////////////

fun String?.orDefault(defaultValue: String = ""): String {
    // An empty string counts as missing here, but a blank one does not.
    return if (this.isNullOrEmpty()) defaultValue else this
}

/**
 * The provider receives the original value, which is either null or "".
 */
fun String?.orElse(defaultValueProvider: (String?) -> String): String {
    return if (this.isNullOrEmpty()) defaultValueProvider(this) else this
}

/**
 * @param applet 小程序文案字符串
 */
fun String.replaceApplet(applet: String?): String{
    applet?.let {
        return this.replace("小程序", applet).replace("mini-app", it)
    }
    return this
}

/**
 * 小程序文案替换
 * @param skipAppletText 不进行文案替换的子串
 */
fun String?.resolveAppletText(skipAppletText: String? = null): String {
    // The config source depends on whether the code runs in the applet process.
    val config = if (FinAppEnv.isAppletProcess()) FinAppEnv.finAppConfig else FinAppClient.getFinAppConfig()
    val aliasName = config?.appletText
    // Without either keyword or a non-blank alias, the text is returned as is, with null becoming
    // "".
    if (this == null || (!this.contains("小程序") && !this.contains("mini-app")) ||
        aliasName.isNullOrBlank()) {
        return this.nullToEmpty()
    }

    // The skipped substring is hidden behind this marker during replacement and restored
    // afterwards. With alias "App" and skip "mini-app id", "mini-app id of mini-app" becomes
    // "mini-app id of App".
    val protector = "!@#"
    return (if (skipAppletText.isNullOrEmpty()) {
        this
    } else {
        this.replace(skipAppletText, protector)
    }).replace("小程序", aliasName)
        .replace("mini-app", aliasName)
        .let {
            if (!skipAppletText.isNullOrEmpty()) {
                it.replace(protector, skipAppletText)
            } else {
                it
            }
        }
}


///////////////////////  CharSequence  //////////////////////////

fun CharSequence.isDigitsOnly(): Boolean {
    // Empty input is false. Character.isDigit also accepts non-ASCII Unicode digits.
    if (length == 0) return false
    for (i in indices) {
        if (!Character.isDigit(get(i))) {
            return false
        }
    }
    return true
}
/**
 * 是否是finfile 链接
 */
fun CharSequence?.isFinFileUrl(): Boolean{
   return this?.startsWith("finfile://") == true
}

/**
 * 将字符串截断至长度为i
 */
fun String?.truncate(i: Int): String? {
    // A null string or a limit of zero or less returns the input unchanged. "hello".truncate(3)
    // gives "hel", and truncate(10) gives "hello".
    return if (this == null || i <= 0) {
        this
    } else {
        this.substring(0, length.coerceAtMost(i))
    }
}

/**
 * \s covers spaces, tabs and line breaks.
 */
fun String.deleteAllWhiteSpaces(): String = this.replace("\\s".toRegex(), "")

fun CharSequence?.isNotEmpty(): Boolean {
    return !TextUtils.isEmpty(this)
}

fun String?.nullToEmpty(): String {
    return this ?: ""
}
