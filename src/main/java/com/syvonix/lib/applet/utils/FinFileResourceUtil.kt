package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File
import java.nio.charset.Charset

/**
 * Answers web views' requests for the applet's own files, the "finfile://" URLs (its user data and
 * temporary files), from the folder [AppConfig.getLocalFileAbsolutePath] names.
 */
object FinFileResourceUtil {

    /** The file a "finfile://" [url] names, or null for any other URL or a missing file. */
    fun getFinFileResource(activity: FinAppHomeActivity, url: String?): WebResourceResponse? {
        if (url == null || !url.startsWith(AppConfig.FILE_SCHEME)) {
            return null
        }
        val path = url.substringBefore('?')
        val file = File(activity.finAppletContainer.appConfig.getLocalFileAbsolutePath(activity, path))
        if (!file.isFile) {
            return null
        }
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        return WebResourceResponse(mime, "UTF-8", file.inputStream())
    }

    /**
     * The charset of the applet's encoding name [encoding] ("utf8", "ascii", "latin1", "ucs2",
     * "utf16le" and their dashed forms), or null for any other name.
     */
    fun getCharset(encoding: String): Charset? = when (encoding.lowercase()) {
        "utf8", "utf-8" -> Charsets.UTF_8
        "ascii" -> Charsets.US_ASCII
        "latin1" -> Charsets.ISO_8859_1
        "ucs2", "ucs-2", "utf16le", "utf-16le" -> Charsets.UTF_16LE
        else -> null
    }
}
