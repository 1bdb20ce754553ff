/*
 * Maps a caller's text-encoding name to the spelling the applet uses.
 */
package com.syvonix.lib.applet.modules.ext

/**
 * The applet's name for the text encoding [encoding], in lower case without the dash of "utf-8",
 * "ucs-2" and "utf-16le"; [default] when it is blank.
 */
fun normalizeEncoding(encoding: String?, default: () -> String): String {
    // Input is trimmed and lower-cased first, so " UTF-8 " gives "utf8". Other names such as
    // "ascii" pass through as lower case, and blank input calls default.
    val name = encoding?.trim()?.lowercase()
    if (name.isNullOrEmpty()) return default()
    return when (name) {
        "utf-8" -> "utf8"
        "ucs-2" -> "ucs2"
        "utf-16le" -> "utf16le"
        else -> name
    }
}
