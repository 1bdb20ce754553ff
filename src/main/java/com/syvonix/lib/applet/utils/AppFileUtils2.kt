package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.IOException

/**
 * File work on a running applet's own source folder (the one [AppConfig.getMiniAppSourcePath] names).
 */
object AppFileUtils2 {

    private const val TAG = "AppFileUtils2"

    /**
     * Copies the app's asset [fileName] into the applet's source folder under the same name, as an
     * applet bundled in the assets needs; false when the asset is missing or cannot be copied.
     */
    fun copyFromAssets(context: Context, fileName: String, appConfig: AppConfig): Boolean =
        try {
            FileUtils.copyToFile(context.assets.open(fileName), File(appConfig.getMiniAppSourcePath(context), fileName).absolutePath)
            true
        } catch (e: IOException) {
            FLog.e(TAG, "copyFromAssets $fileName", e)
            false
        }
}
