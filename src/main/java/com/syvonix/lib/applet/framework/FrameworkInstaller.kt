/*
 * Checks that the given zip exists, clears the local store's version directory, unzips the archive
 * into it and then writes the compiled tag that marks the copy as installed. The callback hears
 * exactly once. Every failure path reports the same error code and the same message resource, and
 * any partial copy is removed first.
 */
package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.UnzipUtils
import java.io.File

/**
 * Installs the framework zip the host ships for local applets, as version "0.0.0" of the local
 * store, where AppFileUtils.isFrameworkExists finds it.
 */
object FrameworkInstaller {

    /** Told once: installed, or an error code and the message resource that explains it. */
    interface Callback {
        fun onSuccess()

        fun onFailure(errCode: Int, desc: Int)
    }

    private const val LOCAL_VERSION = "0.0.0"
    private const val ERROR_INSTALL = 13013

    fun install(context: Context, frameworkPath: String?, callback: Callback) {
        // A null, empty or directory path fails before anything on disk is touched.
        if (frameworkPath.isNullOrEmpty() || !File(frameworkPath).isFile) {
            FLog.e("FrameworkInstaller", "no framework file at $frameworkPath")
            callback.onFailure(ERROR_INSTALL, R.string.fin_applet_offline_framework_unzip_failed)
            return
        }
        val versionDir = AppFileUtils.getFrameworkVersionDir(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, LOCAL_VERSION)
        // Deleting first keeps files from an earlier install from mixing with the new one.
        FileUtils.delete(versionDir.absolutePath)
        UnzipUtils.unzip(frameworkPath, versionDir.absolutePath, "framework", callback = object : UnzipListener {
            override fun onSuccess() {
                // The tag is written only after a full unzip, so a half-written directory never
                // carries it.
                File(versionDir, AppFileUtils.getCompiledTagName()).createNewFile()
                callback.onSuccess()
            }

            override fun onFailure(info: String) {
                FLog.e("FrameworkInstaller", info)
                // A partial unzip is removed so nothing half-installed is left under the version
                // directory.
                FileUtils.delete(versionDir.absolutePath)
                callback.onFailure(ERROR_INSTALL, R.string.fin_applet_offline_framework_unzip_failed)
            }
        })
    }
}
