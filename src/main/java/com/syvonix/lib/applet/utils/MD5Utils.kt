/*
 * Hashes UTF-8 text with MD5 and renders the 16 bytes as 32 lower-case hex digits.
 */
package com.syvonix.lib.applet.utils

import java.security.MessageDigest

/**
 * MD5 digests of text, as lower-case hex (used for file and folder names and for request signs).
 */
object MD5Utils {

    @JvmStatic
    fun md5(text: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        // %02x keeps leading zeros, so every byte gives two digits.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun getMD5String(text: String): String = md5(text)
}
