/*
 * Fetches a url's image on the background executor, decodes it with BitmapFactory, and posts the
 * outcome to a BitmapCallback through the main-thread handler. One shared instance serves every
 * caller, and the context passed to get is not kept.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import com.syvonix.lib.applet.modules.ext.BackgroundExecutor
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.net.URL

/**
 * Loads pictures by url for the applet screens: fetched and decoded off the main thread, the
 * callback told on the main thread.
 */
class ImageLoader private constructor() {

    /** Loads [url] and tells [callback] of the picture, or that it could not be had. */
    fun load(url: String, callback: BitmapCallback) {
        // The network read and decode run through BackgroundExecutor, off the caller's thread.
        BackgroundExecutor.submit {
            val bitmap = try {
                // decodeStream returns null for data it cannot decode, so an undecodable response
                // and a thrown error both end as null and reach onLoadFailure.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                FLog.e("ImageLoader", "load $url failed", e)
                null
            }
            MainThreadHandler.getHandler().post {
                if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
            }
        }
    }

    companion object {
        private val instance = ImageLoader()

        /** The loader (one for the process, whichever screen [context] asks). */
        fun get(context: Context): ImageLoader = instance
    }
}
