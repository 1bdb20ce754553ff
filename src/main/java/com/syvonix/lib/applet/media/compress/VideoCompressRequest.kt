package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri

/** A video to compress — a content/file [uri] or a file path — and the file [outputPath] to write. */
class VideoCompressRequest private constructor(
    private val context: Context?,
    private val uri: Uri?,
    private val sourcePath: String?,
    val outputPath: String
) {

    /** Points [extractor] at the source video. */
    internal fun setDataSource(extractor: MediaExtractor) {
        if (uri != null && context != null) extractor.setDataSource(context, uri, null)
        else extractor.setDataSource(sourcePath!!)
    }

    companion object {
        /** The video [uri] (read through [context]) compressed into [outputPath]. */
        @JvmStatic
        fun create(context: Context, uri: Uri, outputPath: String) = VideoCompressRequest(context, uri, null, outputPath)

        /** The video file [sourcePath] compressed into [outputPath]. */
        @JvmStatic
        fun create(sourcePath: String, outputPath: String) = VideoCompressRequest(null, null, sourcePath, outputPath)
    }
}
