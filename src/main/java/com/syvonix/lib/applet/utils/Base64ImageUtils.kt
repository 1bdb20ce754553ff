/*
 * Tells Base64 image data urls apart from other urls, strips their prefix to decode the bytes, and
 * writes those bytes to a file.
 */
package com.syvonix.lib.applet.utils

import android.util.Base64
import java.io.File

/** Images given inline as Base64 data urls ("data:image/png;base64,…"). */
object Base64ImageUtils {

    /**
     * Anchored at the start and case-insensitive, so "DATA:IMAGE/PNG;BASE64," matches. Any image
     * subtype, even an empty one, is accepted.
     */
    private val DATA_URL = Regex("^data:image/[^;,]*;base64,", RegexOption.IGNORE_CASE)

    /** True when [url] is a Base64 image data url. */
    fun isBase64Image(url: String?): Boolean = url != null && DATA_URL.containsMatchIn(url)

    /** The image bytes of the data url [url]; null when it is none or its data isn't Base64. */
    fun decode(url: String): ByteArray? = try {
        // Only the first prefix is removed; a url without it is decoded whole.
        Base64.decode(url.replaceFirst(DATA_URL, ""), Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Writes [bytes] to the file at [path]; the file, or null when there is nothing to write or it fails. */
    fun saveToFile(bytes: ByteArray?, path: String): File? {
        bytes ?: return null
        return try {
            // Missing folders are made first, and any write error is caught below as null.
            File(path).apply { parentFile?.mkdirs(); writeBytes(bytes) }
        } catch (e: Exception) {
            null
        }
    }
}
