/*
 * Wraps a uri handed back by a picker and works out its MIME type and display name: the content
 * resolver is asked first, and the uri's path is the fallback. The companion turns picker results
 * into item lists. fromIntent reads clip data or the data uri, fromBundle reads EXTRA_STREAM, and
 * resolveUris drops repeated uris. Null input gives null from the two readers but an empty list
 * from resolveUris.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.syvonix.lib.applet.modules.ext.getMimeTypeFromExtension

/** One item (a content or file uri) that a picker handed back. */
class MediaItem(private val uri: Uri) {

    fun uri(): Uri = uri

    /** Its MIME type as the content resolver knows it, else by the extension of its path. */
    fun mimeType(context: Context): String? =
        context.contentResolver.getType(uri) ?: getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', ""))

    /** Its display name as the content resolver knows it, else the last segment of its path. */
    fun name(context: Context): String? {
        try {
            // use closes the cursor even when the name is returned early from inside the block.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // Only the first row counts; a null column value falls through to the path segment
                // instead of being returned as null.
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        } catch (e: Exception) {
            // a file uri or a provider without the column: named by its path below
        }
        // Also reached when the query returns no cursor or no rows; it can be null for a uri
        // without a path.
        return uri.lastPathSegment
    }

    companion object {

        /** The items of a picker's result [intent]: its clip data (several picked) or its data uri; null for no intent. */
        @JvmStatic
        fun fromIntent(intent: Intent?): List<MediaItem>? {
            intent ?: return null
            val clip = intent.clipData
            if (clip != null && clip.itemCount > 0) {
                // Clip entries without a uri, such as text, are skipped by mapNotNull, so a clip
                // of 3 entries with one text entry yields 2 items.
                return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }.map { MediaItem(it) }
            }
            // Reached for a single pick, or for a clip with zero items. With neither a clip nor a
            // data uri, the result is an empty list, not null.
            return listOfNotNull(intent.data).map { MediaItem(it) }
        }

        /** The items a result's extras hand over as [Intent.EXTRA_STREAM] (one uri or a list); null for no extras. */
        @JvmStatic
        fun fromBundle(bundle: Bundle?): List<MediaItem>? {
            bundle ?: return null
            @Suppress("DEPRECATION")
            val uris = when (val stream = bundle.get(Intent.EXTRA_STREAM)) {
                is Uri -> listOf(stream)
                is ArrayList<*> -> stream.filterIsInstance<Uri>()
                else -> emptyList()
            }
            return uris.map { MediaItem(it) }
        }

        /** The picked [items] to copy, each uri once; none for null. */
        @JvmStatic
        fun resolveUris(context: Context, items: List<MediaItem>?): List<MediaItem> =
            items.orEmpty().distinctBy { it.uri }
    }
}
