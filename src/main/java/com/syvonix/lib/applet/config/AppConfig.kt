package com.syvonix.lib.applet.config

import android.content.Context
import java.io.File

/**
 * An applet's own configuration, read from its package.
 */
class AppConfig(val appId: String) {

    /** The domains whose certificates are checked strictly. */
    var domains: List<String>? = null

    /** True when the applet's app.json turns dark mode on ("darkmode"). */
    var darkMode = false

    /** True once the config has been read from the applet's package ([notifyInitialized]). */
    var isInitialized = false
        private set

    private val initializeCallbacks = mutableListOf<OnInitializeCallback>()

    /** [callback] is told once the config has been read; at once if it already has. */
    fun addOnInitializeCallback(callback: OnInitializeCallback) {
        val now = synchronized(initializeCallbacks) {
            if (!isInitialized) initializeCallbacks.add(callback)
            isInitialized
        }
        if (now) callback.onInitialized(this)
    }

    /** Marks the config read and tells the callbacks waiting for it, each once. */
    fun notifyInitialized() {
        val waiting = synchronized(initializeCallbacks) {
            isInitialized = true
            initializeCallbacks.toList().also { initializeCallbacks.clear() }
        }
        waiting.forEach { it.onInitialized(this) }
    }

    /**
     * The local file that an applet path names: a "finfile://" path lies in the applet's own file
     * folder; any other path is a local path already.
     */
    fun getLocalFileAbsolutePath(context: Context, path: String): String {
        if (!path.startsWith(FILE_SCHEME)) {
            return path
        }
        return File(File(context.filesDir, "applets/$appId/files"), path.removePrefix(FILE_SCHEME)).absolutePath
    }

    /** Told once an [AppConfig] has been read from the applet's package. */
    fun interface OnInitializeCallback {
        fun onInitialized(config: AppConfig)
    }

    companion object {
        const val FILE_SCHEME = "finfile://"
    }
}
