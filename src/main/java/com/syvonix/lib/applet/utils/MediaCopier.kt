/*
 * Turns a picked uri into a readable file. The content resolver opens the uri,
 * FileUtils.copyToFile writes it into the cache folder under a fresh name, and a failed copy is
 * logged and its partial file removed.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File

/** Copies picked media (a content or file uri) into the app's cache folder, where the SDK can read it as a file. */
object MediaCopier {

    private const val TAG = "MediaCopier"

    /**
     * A copy of what [uri] holds in the cache folder, named by the time with the extension of
     * [mimeType] (when it has one); null when it can't be read or written.
     */
    @JvmStatic
    fun copy(context: Context, uri: Uri, mimeType: String?): File? {
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // nanoTime keeps copies in one run from clashing. A null or unknown mime type gives a name
        // with no extension, such as "media_123".
        val name = "media_" + System.nanoTime() + if (extension.isNullOrEmpty()) "" else ".$extension"
        val file = File(context.cacheDir, name)
        return try {
            // When the resolver yields no stream, this returns null without logging and without
            // creating the file.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            FileUtils.copyToFile(input, file.absolutePath)
            file
        } catch (e: Exception) {
            FLog.e(TAG, "copy $uri", e)
            file.delete()
            null
        }
    }
}
