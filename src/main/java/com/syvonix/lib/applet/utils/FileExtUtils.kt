/*
 * Picks the extension a download is saved with, from its Content-Type first and then from its url
 * path.
 */
package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import okhttp3.Response

/** File name extensions of downloaded content. */
object FileExtUtils {

    /**
     * The extension with its dot (".png") that a download's [response] should be saved with: the
     * one its Content-Type names, else its url path's; "" when neither tells.
     */
    @JvmStatic
    fun getFileExtension(response: Response): String {
        // Parameters such as "; charset=utf-8" are cut off and the type is lower-cased, so
        // "Image/PNG; q=1" looks up "image/png".
        val type = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
        val fromType = type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromType.isNullOrEmpty()) return ".$fromType"
        // This form already has the dot, or is "" when the last path segment has none.
        return FileUtils.getExtension(response.request().url().encodedPath())
    }
}
