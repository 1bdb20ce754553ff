package com.syvonix.lib.applet.utils

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset

/**
 * Answers web views' requests for the applet's own files, the "finfile://" URLs (its user data and
 * temporary files), from the folder [AppConfig.getLocalFileAbsolutePath] names.
 */
object FinFileResourceUtil {

    /**
     * The file a "finfile://" [url] names, or null for any other URL or a missing file; a url
     * with "offset" and "frameSize" ([createTempUrl]'s) gets only those bytes of it.
     */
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
        val query = Uri.parse(url)
        val offset = query.getQueryParameter("offset")?.toLongOrNull()
        val size = query.getQueryParameter("frameSize")?.toIntOrNull()
        // Both parameters must parse for a frame; if either is missing or not a number, the whole
        // file is served.
        if (offset != null && size != null) {
            val bytes = RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset)
                // The length is frameSize cut to what remains after offset, and never below zero.
                // A 1000-byte file with offset 900 and frameSize 400 gives 100 bytes; an offset
                // past the end gives 0 bytes.
                ByteArray(minOf(size.toLong(), raf.length() - offset).coerceAtLeast(0).toInt()).also { raf.readFully(it) }
            }
            return WebResourceResponse(mime, "UTF-8", bytes.inputStream())
        }
        // The whole file is handed over as an open stream, not read into memory.
        return WebResourceResponse(mime, "UTF-8", file.inputStream())
    }

    /** The applet's temporary file [name] (its "finfile://temp/" folder), made ready for writing. */
    fun getTempFinFile(activity: FinAppHomeActivity, name: String): File =
        File(AppletTempDirProvider.createByAppConfig(activity, activity.mAppConfig).getDirForWrite(), name)

    /** The "finfile://temp/" url of the temporary file [file], with the query [params]. */
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String =
        AppConfig.FILE_SCHEME + "temp/" + file.name +
            params.joinToString("&", prefix = "?") { (key, value) -> key + "=" + Uri.encode(value) }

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
