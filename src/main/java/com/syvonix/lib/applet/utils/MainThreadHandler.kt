package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * The one [Handler] on the main thread, for work posted from any thread.
 */
object MainThreadHandler {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun getInstance(): Handler = handler

    @JvmStatic
    fun getHandler(): Handler = handler
}
