/*
 * Receives image-loader results and passes each loaded bitmap, together with its path, to the
 * caller's callback on the activity's UI thread.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback

class BitmapLoadCallback internal constructor(
    private val container: FinAppletContainer,
    val callback: (String, Bitmap) -> Unit,
    val path: String
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        container.activity.runOnUiThread(BitmapUiRunnable(this, bitmap))
    }

    override fun onLoadFailure() {
    }
}
