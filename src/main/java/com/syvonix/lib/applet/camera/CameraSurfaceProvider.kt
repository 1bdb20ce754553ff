/*
 * Supplies the surface and size a page camera previews on; RealisticCamera1 reads both through its
 * SurfaceHolder whenever the camera or recorder asks.
 */
package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.ScreenSize

/** Where a page camera shows its preview: the surface, its size, and the camera id it was asked for. */
interface CameraSurfaceProvider {
    fun getSize(): ScreenSize

    fun getCameraId2(): String

    fun getSurface(): Surface
}
