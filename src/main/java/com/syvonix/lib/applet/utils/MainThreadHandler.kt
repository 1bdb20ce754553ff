/*
 * Holds one lazily created main-looper Handler and returns it under three accessor names, so every
 * caller posts to the same queue.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * The one [Handler] on the main thread, for work posted from any thread.
 */
object MainThreadHandler {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun getInstance(): Handler = mainHandler

    @JvmStatic
    fun getHandler(): Handler = mainHandler

    @JvmStatic
    fun get(): Handler = mainHandler
}
