/*
 * Materialises an applet file on demand. When the file is missing from the applet's source folder,
 * its bytes are read from the cached package archives and written there, so later calls find it on
 * disk.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.IOException

/**
 * The files of an applet that came by stream load, whose packages stay packed in their cache
 * archives (see [AppFileUtils2.readCachedAppFile]).
 */
object StreamLoadUtil {

    private const val TAG = "StreamLoadUtil"

    /**
     * The file [path] (relative to the applet's root) of the applet [appConfig] describes, written
     * into its source folder out of the package caches when it is not there yet; a path no cache
     * holds gives the (missing) file all the same.
     */
    @JvmStatic
    fun getStreamFile(context: Context, path: String, appConfig: AppConfig): File {
        val sourcePath = appConfig.getMiniAppSourcePath(context)
        // A leading slash is dropped, so "/pages/a.js" and "pages/a.js" resolve to the same file.
        val file = File(sourcePath, path.removePrefix("/"))
        if (!file.isFile) {
            try {
                // Only IOException is caught: a failed read is logged and the missing file is
                // still returned, so callers must check that it exists.
                val bytes = AppFileUtils2.readCachedAppFile(context, file.absolutePath, sourcePath)
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
            } catch (e: IOException) {
                FLog.e(TAG, "getStreamFile $path", e)
            }
        }
        return file
    }
}
