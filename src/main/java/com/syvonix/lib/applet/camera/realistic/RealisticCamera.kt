/*
 * Adds to FinCamera the open options and opened callback of a camera that previews on a page
 * surface. The options object is filled in on open: maxZoom stays 1 until the subclass sets it
 * from the device.
 */
package com.syvonix.lib.applet.camera.realistic

import android.content.Context
import com.syvonix.lib.applet.camera.device.FinCamera

/**
 * A camera that shows its preview on a surface in the page (a camera component): opened with its
 * [CameraOptions], which come back to the [OpenCallback] with what the device allows.
 */
abstract class RealisticCamera<T>(context: Context) : FinCamera<T>(context) {

    /**
     * How the camera is opened: its [resolution] ("low", "medium", "high"), [mode] ("normal" or
     * "scanCode"), [flash] and preview [frameSize]; once open, the device's largest zoom.
     */
    class CameraOptions(
        val resolution: String?,
        val mode: String?,
        val flash: String?,
        val frameSize: String?
    ) {
        internal var maxZoom = 1f

        fun getMaxZoom(): Float = maxZoom

        /**
         * A null mode, or any other value, means normal mode.
         */
        fun isScanCode(): Boolean = mode == "scanCode"
    }

    /** Told when the camera has opened and its preview runs. */
    interface OpenCallback {
        fun onOpened(status: CameraOptions)
    }
}
