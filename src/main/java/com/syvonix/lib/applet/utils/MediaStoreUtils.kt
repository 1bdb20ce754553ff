/*
 * Publishes a private file into a shared media folder in one of two ways, by Android version. From
 * Android 10 it inserts a pending media-store row, streams the bytes into it and then clears the
 * pending flag. Before that it copies into the public directory and asks the media scanner to
 * index the file. Any exception gives null.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

/** Saving files into the shared media folders (the photo album and the like). */
object MediaStoreUtils {

    /**
     * Copies [file] into the public folder [directory] (one of Environment's DIRECTORY_…), in its
     * [subDirectory], as [displayName]: from Android 10 through the media store's [type] collection
     * (the item's uri is returned), before that as a file there that the media scanner is told of
     * (its path is returned). Null when the copy fails.
     */
    fun saveToPublicDirectory(
        file: File,
        context: Context,
        type: MediaType,
        displayName: String,
        directory: String,
        subDirectory: String
    ): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The mime type comes from the display name's extension, so "photo.JPG" gives "jpg"
            // and so "image/jpeg". A name with no dot gives an empty extension and a null mime
            // type.
            val extension = displayName.substringAfterLast('.', "").lowercase()
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
                // Places the item under directory/subDirectory, for example "Pictures/App".
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$subDirectory")
                // A pending item stays hidden from other apps while its bytes are being written.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(type.collection, values)
            if (uri == null) {
                null
            } else {
                val out = resolver.openOutputStream(uri)
                if (out == null) {
                    // An item whose stream can't be opened is deleted, so no empty entry stays
                    // behind.
                    resolver.delete(uri, null, null)
                    null
                } else {
                    out.use { o -> file.inputStream().use { it.copyTo(o) } }
                    // Clearing the pending flag after the copy makes the finished item visible.
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                    uri.toString()
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(directory), subDirectory).apply { mkdirs() }
            val target = File(dir, displayName)
            // The true argument overwrites a file of the same name already in that folder.
            file.copyTo(target, true)
            // The scan is only started here; the path is returned without waiting for it to
            // finish.
            MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
            target.absolutePath
        }
    } catch (e: Exception) {
        null
    }
}
