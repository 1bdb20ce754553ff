/*
 * UI-thread step that hands the loaded bitmap and its path to the callback.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap

internal class BitmapUiRunnable(
    private val parent: BitmapLoadCallback,
    private val bitmap: Bitmap
) : Runnable {
    override fun run() {
        parent.callback(parent.path, bitmap)
    }
}
