/*
 * Two-way outcome of an image load, which ImageLoader always delivers on the main thread.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Told when an image the applet asked for has loaded, or could not be.
 */
interface BitmapCallback {

    fun onLoadSuccess(bitmap: Bitmap)

    fun onLoadFailure()
}
