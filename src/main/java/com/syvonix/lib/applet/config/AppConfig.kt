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

    companion object {
        const val FILE_SCHEME = "finfile://"
    }
}
