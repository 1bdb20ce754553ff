/*
 * Fire-and-forget counterpart of ImageLoader: there is no callback, and the decoded bitmap goes
 * straight into the given ImageView. A Context extension form is provided for Kotlin callers.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.BackgroundExecutor
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.net.URL

/*
 * Loads a picture from a url into an image view: fetched and decoded off the main thread, set on
 * it; a blank url or a failure leaves the view as it is.
 */

fun loadImage(context: Context, imageView: ImageView, url: String) {
    if (url.isBlank()) return
    BackgroundExecutor.submit {
        try {
            val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            // A null from decodeStream, meaning data that is not an image, is dropped silently,
            // while a thrown error is logged.
            if (bitmap != null) {
                MainThreadHandler.getHandler().post { imageView.setImageBitmap(bitmap) }
            }
        } catch (e: Exception) {
            FLog.e("ImageLoader", "load $url failed", e)
        }
    }
}

@JvmName("loadImageInto")
fun Context.loadImage(imageView: ImageView, url: String) = loadImage(this, imageView, url)
