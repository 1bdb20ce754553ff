/*
 * Maps file extensions to MIME types and back through the platform's MimeTypeMap.
 */
package com.syvonix.lib.applet.modules.ext

import android.webkit.MimeTypeMap
import java.io.File

/** The MIME type of [file] by its extension; null when the extension names none. */
fun getMimeType(file: File): String? = getMimeTypeFromExtension(file.extension)

/**
 * The MIME type of the file extension [extension] (with or without its leading dot, any case);
 * null when it names none.
 */
fun getMimeTypeFromExtension(extension: String?): String? {
    // The map is keyed by lower-case extensions without a dot, so " .PNG " becomes "png". A name
    // with no extension ends up empty and gives null without a lookup.
    val ext = extension?.trim()?.removePrefix(".")?.lowercase()
    if (ext.isNullOrEmpty()) return null
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
}

/** The file extension (without dot) for this MIME type, e.g. "png" for "image/png"; null when unknown. */
fun String.mimeToExtension(): String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(this)
