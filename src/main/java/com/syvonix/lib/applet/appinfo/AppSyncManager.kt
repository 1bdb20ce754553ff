/*
 * Prepares an applet's files on disk before it runs, using a saved record of the last unpack to
 * decide whether any work is needed. sync reads everything it needs from the FinAppInfo and then
 * works in a runAsync block. From there it takes one of two paths, depending on whether the applet
 * package manager reports packages. In package mode it only sets flags, clears the old tree or
 * hands off to the package manager. Otherwise it copies an asset archive when needed and unzips it
 * into the applet directory. isUpdateRequired reads the saved record and saveUnzippedInfo writes
 * it, so the fields one compares and the other stores must stay in step.
 */
package com.syvonix.lib.applet.appinfo

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

class AppSyncManager {

    companion object {
        private const val TAG = "FinAppSyncManager"
    }

    /**
     * Returns at once and reports only through the callback; onSuccess is always given null.
     */
    fun sync(context: Context, appInfo: FinAppInfo, callback: FinSimpleCallback<Any>) {
        // Every success or error result passes through here and is posted to the UI thread. A
        // failure that lacks either a code or a message becomes onError(-1, ""). For example, the
        // stream-load branch below passes (false, null, null) and the caller sees onError(-1, "").
        val resultCallback = { isSuccess: Boolean, code: Int?, errorMessage: String? ->
            context.runOnUiThread {
                if (isSuccess) {
                    callback.onSuccess(null)
                } else {
                    if (code != null && errorMessage != null) {
                        callback.onError(code, errorMessage)
                    } else {
                        callback.onError(-1, "")
                    }
                }
            }
        }

        runAsync {
            // Missing fields become empty strings, so the comparisons in isUpdateRequired and the
            // written record never hold null.
            val appId = appInfo.appId ?: ""
            val appType = appInfo.appType ?: ""
            val appVersion = appInfo.appVersion ?: ""
            val md5 = appInfo.md5 ?: ""
            val ftpkgSha256 = appInfo.ftpkgSha256 ?: ""
            var filePath = appInfo.appPath ?: ""
            val storeName = appInfo.finStoreConfig.storeName
            val isFromAssets = AppInfoTypeChecker.isLocalAssetsApplet(appInfo)
            val frameworkVersion = appInfo.frameworkVersion.orEmpty()
            val packages = appInfo.packages
            // The cast requires the context to implement FinAppContextProvider with a
            // FinAppContextInner appContext; otherwise a ClassCastException is thrown inside the
            // async block and no callback fires.
            val packageManager = ((context as FinAppContextProvider).appContext as FinAppContextInner).appletPackageManager
            // The unpack target is keyed by store name, framework version and appId; the branches
            // below delete it before replacing its contents.
            val appRootDir = AppFileUtils.getMiniAppDir(context, storeName, frameworkVersion, appId)
            val appPath = appRootDir.absolutePath
            // Package mode, where the package manager handles the applet's packages instead of one
            // archive being unzipped here.
            if (packageManager.hasPackages()) {
                // The ftpkg flag is set only when the first package has a non-empty ftpkgUrl and
                // at least one package directory already exists.
                val hasInPackages = packages.any { packageManager.getPackageDir(it.name).exists() }
                val ftpkgUrl = appInfo.packages.firstOrNull()?.ftpkgUrl
                if (!ftpkgUrl.isNullOrEmpty() && hasInPackages) {
                    AppletCacheManager.setUseFtpkg(appId, true)
                }
                if (packages.isEmpty()) {
                    resultCallback.invoke(
                        false,
                        13017, context.getLocalResString(R.string.fin_applet_package_json_null).toErrorMessage()
                    )
                    return@runAsync
                }
                // For asset applets the package manager receives resultCallback and reports the
                // outcome itself; no record is written on this path.
                if (isFromAssets) {
                    packageManager.getLocalAssetsPackages(packages, resultCallback)
                } else if (isUpdateRequired(
                        context,
                        appId,
                        appType,
                        appVersion,
                        md5,
                        ftpkgSha256,
                        storeName,
                        frameworkVersion,
                        true
                    )
                ) {
                    // Both branches write the record with subpackagesLoad true, so a later sync in
                    // whole-archive mode sees the mismatch and unpacks again.
                    if (AppletCacheManager.isStreamLoaded(appId)) {
                        saveUnzippedInfo(
                            context,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            ftpkgSha256,
                            storeName,
                            frameworkVersion,
                            true
                        )
                        resultCallback.invoke(true, null, null)
                    } else {
                        // Removes the previously unpacked tree before the new record is written.
                        FileUtils.deleteFile(appPath)
                        saveUnzippedInfo(
                            context,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            ftpkgSha256,
                            storeName,
                            frameworkVersion,
                            true
                        )
                        resultCallback.invoke(true, null, null)
                    }
                } else {
                    resultCallback.invoke(true, null, null)
                }
            } else {
                // Whole-archive mode returns early when the saved record already matches.
                if (!isUpdateRequired(
                        context,
                        appId,
                        appType,
                        appVersion,
                        md5,
                        ftpkgSha256,
                        storeName,
                        frameworkVersion,
                        false
                    )
                ) {
                    FLog.d(TAG, "The applet archive file does not need to be unzipped once again")
                    resultCallback.invoke(true, null, null)
                    return@runAsync
                }
                // The asset archive is named "<appId>.zip" and is copied into the archive
                // directory so the unzip below can read it from a file path. An IOException blanks
                // filePath, which the check below then rejects.
                if (isFromAssets) {
                    //需要把assets压缩包拷贝出来
                    try {
                        val fileName = appId + ".zip"
                        val inputStream = context.assets.open(fileName)
                        filePath = AppFileUtils.getArchiveDirPath(context, appInfo) + fileName
                        FileUtils.copyToFile(inputStream, filePath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        filePath = ""
                    }
                }
                // Reached with a blank path either because appPath was missing or because the
                // asset copy failed.
                if (filePath.isBlank()) {
                    resultCallback.invoke(
                        false,
                        13015, context.getLocalResString(R.string.fin_applet_path_null).toErrorMessage()
                    )
                    return@runAsync
                }
                // A stream-loaded applet is not unzipped: it succeeds only if the stream load
                // directory exists. Success is reported before the record is written.
                if (AppletCacheManager.isStreamLoaded(appId)) {
                    if (packageManager.getStreamLoadDir().exists()) {
                        resultCallback.invoke(true, null, null)
                        saveUnzippedInfo(
                            context,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            ftpkgSha256,
                            storeName,
                            frameworkVersion,
                            false
                        )
                    } else {
                        resultCallback.invoke(false, null, null)
                    }
                } else {
                    // Deletes the applet directory and the stream package file for "0.0.0", so the
                    // unzip starts without earlier content.
                    FileUtils.deleteFile(appPath)
                    val cacheDir = AppFileUtils.getStreamPackageFile(context, storeName, "0.0.0", appId)
                    if (cacheDir.exists()) {
                        FileUtils.deleteFile(cacheDir.absolutePath)
                    }
                    // Progress goes straight to the caller's callback, not through runOnUiThread
                    // as the results do.
                    callback.onProgress(103, null)
                    // The third argument is computed per applet as the MD5 string of "miniprogram"
                    // followed by appId.
                    ZipUtils.unzip(filePath, appPath, MD5Utils.getMD5String("miniprogram$appId"), callback = object : UnzipListener {
                        override fun onFailure(error: String) {
                            FLog.d(TAG, "onFailure : $error")
                            resultCallback.invoke(
                                false,
                                13004, context.getLocalResString(R.string.fin_applet_unzip_failed)
                            )
                        }

                        override fun onSuccess() {
                            FLog.d(TAG, "onSuccess")
                            // The second progress event carries the archive's size in bytes as a
                            // string.
                            callback.onProgress(104, File(filePath).length().toString())
                            resultCallback.invoke(true, null, null)
                            // Writing this record makes the next sync for the same version stop at
                            // the isUpdateRequired check.
                            saveUnzippedInfo(
                                context,
                                appId,
                                appType,
                                appVersion,
                                md5,
                                ftpkgSha256,
                                storeName,
                                frameworkVersion,
                                false
                            )
                        }
                    })
                }
            }
        }
    }

    /**
     * Returns true when no record exists. It returns false only when version, type, content hash
     * and subpackagesLoad all match. The hash matches if the md5 values are equal or the sha256
     * values are equal. For example, a record (1.2.0, md5 "a", sha "s") and an input (1.2.0, md5
     * "b", sha "s") match through sha256.
     */
    private fun isUpdateRequired(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        ftpkgSha256: String,
        storeName: String,
        frameworkVersion: String,
        subpackagesLoad: Boolean
    ): Boolean {
        AppFileUtils.getUnzippedInfo(context, storeName, frameworkVersion, appId)?.also { unzippedInfo ->
            val isSameSha256 = if (unzippedInfo.appFtpkgSha256.isNullOrEmpty() && ftpkgSha256.isEmpty()) {
                false
            } else {
                unzippedInfo.appFtpkgSha256 == ftpkgSha256
            }
            if (unzippedInfo.appVersion == appVersion &&
                unzippedInfo.appType == appType &&
                (unzippedInfo.appMd5 == md5 || isSameSha256) &&
                unzippedInfo.isSubpackagesLoad == subpackagesLoad
            ) {
                return false
            }
        }
        return true
    }

    /**
     * The record holds exactly the fields isUpdateRequired compares, so adding a compared field
     * means changing both methods.
     */
    private fun saveUnzippedInfo(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        ftpkgSha256: String,
        storeName: String,
        frameworkVersion: String,
        subpackagesLoad: Boolean
    ) {
        FinAppUnzippedInfo(
            appId,
            appType,
            appVersion,
            md5,
            ftpkgSha256,
            subpackagesLoad
        ).also { info ->
            AppFileUtils.writeUnzippedInfo(context, storeName, frameworkVersion, appId, info)
        }
    }
}
