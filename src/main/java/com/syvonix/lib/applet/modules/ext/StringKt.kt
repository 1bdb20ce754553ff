/*
 * String helpers: swapping "小程序" and "mini-app" for the host's configured word, null-aware checks
 * and defaults, a JSON field lookup, a url scheme test, and file-extension parsing.
 * replace(appletText) takes one String? argument, so a one-argument call resolves to it rather
 * than to the standard two-argument replace.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient

/**
 * This message with "小程序" and "mini-app" put in the host's own word ([appletText]); a null or
 * blank word leaves it unchanged.
 */
fun String.replace(appletText: String?): String =
    if (appletText.isNullOrBlank()) this else replace("小程序", appletText).replace("mini-app", appletText)

/**
 * This message in the host's own word for "mini-app", as the SDK's config names it
 * (FinAppConfig.appletText).
 */
fun String.applyMosaic(): String = replace(FinAppClient.getFinAppConfig()?.appletText)

/** True when this text has at least one character. */
fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** This number, or [defaultValue] when it is null. */
fun Int?.orDefault(defaultValue: Int = 0): Int = this ?: defaultValue

/** True when this value equals [other]; two nulls are equal. */
fun <T> T?.equalsTo(other: T?): Boolean = this == other

/**
 * The string [stringId] as [mContext].getLocalResString (ContextKt.kt) reads it; a failed lookup
 * gives "".
 */
fun getLocalResString(mContext: Context, stringId: Int): String = mContext.getLocalResString(stringId)

/**
 * The string field [key] of this JSON object text, or [defaultValue] when the text is no JSON
 * object or has no such field.
 */
fun String.getStringValue(key: String, defaultValue: String): String =
    runCatching { org.json.JSONObject(this).optString(key, defaultValue) }.getOrDefault(defaultValue)

/** True for an http(s) url. */
fun String?.isNetworkUrl(): Boolean = android.webkit.URLUtil.isNetworkUrl(this)

/** The extension of this file name or path without its dot ("a/b.jpg" → "jpg"); null when it has none. */
fun String.getFileExtension(): String? {
    // Only the last path segment is searched, so a dot in a folder name, as in "a.b/c", gives no
    // extension.
    val name = substringAfterLast('/')
    val dot = name.lastIndexOf('.')
    // A name ending in a dot gives null, while a leading dot counts: ".gitignore" gives
    // "gitignore".
    return if (dot < 0 || dot == name.length - 1) null else name.substring(dot + 1)
}

/** The extension of this file name without its dot, as [getFileExtension]. */
val String.extensionOf: String?
    get() = getFileExtension()

