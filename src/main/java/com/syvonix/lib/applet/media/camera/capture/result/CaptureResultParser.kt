/*
 * Picks the captured file for a result Intent and reports whether it is a video by its mp4
 * extension.
 */
package com.syvonix.lib.applet.media.camera.capture.result

import android.content.Intent
import com.syvonix.lib.applet.media.camera.capture.CameraLauncher
import java.io.File

/**
 * Reads what a capture opened by [CameraLauncher] brought back: the file the camera app wrote (a
 * file uri in the result, or the output file it was given, once it holds data).
 */
object CaptureResultParser {

    /** A captured file at [path]; [isVideo] for a recording. */
    class CaptureResult(val path: String, val isVideo: Boolean)

    /** The captured photo or video of [data]; null when nothing was written. */
    @JvmStatic
    fun parse(data: Intent?): CaptureResult? {
        /**
         * Only a file-scheme uri is used directly; any other scheme, or none, falls back to the
         * pending output files.
         */
        val returned = data?.data?.takeIf { it.scheme == "file" }?.path?.let { File(it) }
        /**
         * An empty or missing file is skipped, so for ALL the first of photo and then video that
         * holds data wins.
         */
        val file = returned?.takeIf { it.length() > 0 }
            ?: CameraLauncher.pendingOutputs.firstOrNull { it.length() > 0 }
            ?: return null
        /**
         * Cleared only when a file was found, so the next result cannot pick up this capture's
         * files.
         */
        CameraLauncher.pendingOutputs = emptyList()
        return CaptureResult(file.absolutePath, file.extension == "mp4")
    }

    /** The capture of [data] as [parse] reads it. */
    @JvmStatic
    fun parsePhoto(data: Intent?): CaptureResult? = parse(data)
}
