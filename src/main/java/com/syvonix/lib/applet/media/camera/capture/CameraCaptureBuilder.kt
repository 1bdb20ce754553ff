/*
 * Forwards each setting to one CameraLauncher it owns and returns itself for chaining; start hands
 * over to that launcher.
 */
package com.syvonix.lib.applet.media.camera.capture

import android.app.Activity

/** Sets up a capture with the system camera and opens it, as [CameraLauncher] does. */
class CameraCaptureBuilder(activity: Activity) {

    private val launcher = CameraLauncher(activity)

    /** "IMAGE", "VIDEO" or "ALL". */
    fun setMediaType(type: String) = apply { launcher.setCaptureMode(type) }

    fun setFrontCamera(front: Boolean) = apply { launcher.setFrontCamera(front) }

    /**
     * The folder the capture files go in; the cache folder is used when this is unset.
     */
    fun setSaveDirectory(dir: String) = apply { launcher.setOutputDir(dir) }

    /** Opens the camera; false when no camera app is there. */
    fun start(requestCode: Int): Boolean = launcher.start(requestCode)
}
