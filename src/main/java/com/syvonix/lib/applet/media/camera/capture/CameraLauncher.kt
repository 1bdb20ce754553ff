/*
 * Builds the capture intent from its settings on each start, names the output files by the current
 * time, and records the files it expects in the shared pendingOutputs. Settings can be set in any
 * order; start reads them all, so a later change only affects the next start.
 */
package com.syvonix.lib.applet.media.camera.capture

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.MediaStore
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

/**
 * Opens the system camera to take a photo or record a video into a file of the output folder;
 * the outcome comes back to the screen's onActivityResult under the request code given, where
 * [com.syvonix.lib.applet.media.camera.capture.result.CaptureResultParser] reads it.
 */
class CameraLauncher(private val activity: Activity) {

    private var captureMode = "IMAGE"
    private var maxDuration = 0
    private var frontCamera = false
    private var outputDir: String? = null

    /** "IMAGE", "VIDEO", or "ALL" (the user picks photo or video). */
    fun setCaptureMode(mode: String) = apply { captureMode = mode }

    /** The longest video, in milliseconds (0: no limit). */
    fun setMaxDuration(millis: Int) = apply { maxDuration = millis }

    fun setFrontCamera(front: Boolean) = apply { frontCamera = front }

    fun setOutputDir(dir: String) = apply { outputDir = dir }

    /** Opens the camera; false when no camera app is there. */
    fun start(requestCode: Int): Boolean {
        // mkdirs creates the folder when needed; an unset outputDir falls back to the activity's
        // cache folder.
        val dir = File(outputDir ?: activity.cacheDir.absolutePath).apply { mkdirs() }
        // Photo and video share one stamp: a time of 1000 gives capture_1000.jpg and
        // capture_1000.mp4.
        val stamp = System.currentTimeMillis()
        val photo = File(dir, "capture_$stamp.jpg")
        val video = File(dir, "capture_$stamp.mp4")
        val photoIntent = captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, photo)
        val videoIntent = captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, video).apply {
            // Milliseconds round up to whole seconds: 1500 gives (1500 + 999) / 1000 = 2, and 1000
            // gives 1.
            if (maxDuration > 0) putExtra(MediaStore.EXTRA_DURATION_LIMIT, (maxDuration + 999) / 1000)
        }
        // For ALL the chooser opens with the photo intent and offers the video intent as an extra
        // choice.
        val intent = when (captureMode) {
            "VIDEO" -> videoIntent
            "ALL" -> Intent.createChooser(photoIntent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(videoIntent))
            else -> photoIntent
        }
        // Both files are listed for ALL because the user's choice is not known until the result
        // comes back.
        pendingOutputs = when (captureMode) {
            "VIDEO" -> listOf(video)
            "ALL" -> listOf(photo, video)
            else -> listOf(photo)
        }
        return try {
            activity.startActivityForResult(intent, requestCode)
            true
        } catch (e: ActivityNotFoundException) {
            // Cleared when no app handles the intent, so a later parse cannot find these files.
            pendingOutputs = emptyList()
            false
        }
    }

    /**
     * Each capture intent carries the output uri, the facing hint, and read and write uri grants
     * for the camera app.
     */
    private fun captureIntent(action: String, output: File) = Intent(action)
        .putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(activity, output))
        .putExtra(EXTRA_CAMERA_FACING, if (frontCamera) 1 else 0)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    companion object {
        /** The camera facing extra that camera apps read (1: front). */
        private const val EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING"

        /** The files the last capture opened may write, for the result parser. */
        @Volatile
        internal var pendingOutputs: List<File> = emptyList()
    }
}
