/*
 * Finishes installing an offline applet once its outer archive has been extracted, by checking the
 * extracted folder for ftpkg files and then unpacking either a single app.zip or each listed
 * package. The parent AppletUnzipCallback supplies the context, store, framework version, target
 * folder and unzip tag, and it receives the result through its FinCallback. With packages, a
 * countdown object holds back saving the record and reporting success until every package has
 * reported back once.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.packages.PackageManager2
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.formatText
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.SdkManagers
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.UnzipUtils
import java.io.File

internal class AppletPackageUnzipCallback(
        val appletUnzipCallback: AppletUnzipCallback,
        private val unzipDir: String,
        val finApplet: FinApplet,
        private val archivePath: String
) : UnzipListener {

    /**
     * Deletes the parent's whole extraction directory, which contains this callback's unzipDir,
     * and then reports error 13016 with the localized unzip-failed text.
     */
    override fun onFailure(info: String) {
        FileUtils.deleteFile(appletUnzipCallback.unzipDir)
        appletUnzipCallback.callback.onError(
                13016, appletUnzipCallback.context.getLocalResString(R.string.fin_applet_offline_app_unzip_failed).formatText()
        )
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip appletzip success")
        var ftpkgExist = false
        val files = File(unzipDir).listFiles()
        // Only the top level of unzipDir is scanned, and any name containing ftpkg sets the flag;
        // return@forEach only moves on to the next file. If listFiles returns null, the flag stays
        // false.
        files?.forEach {
            if (it.name.contains("ftpkg")) {
                ftpkgExist = true
                return@forEach
            }
        }
        // When no ftpkg files are present, the ftpkg URL and hash are cleared on the applet and on
        // every package, so the record saved later carries neither.
        if (!ftpkgExist) {
            finApplet.ftpkgUrl = null
            finApplet.ftpkgSha256 = null
            finApplet.packages.forEach {
                it.ftpkgUrl = null
                it.ftpkgSha256 = null
            }
        }

        // A null or empty package list takes the single-package path: app.zip is copied into the
        // archive folder under the downloader's archive file name, the old source directory is
        // deleted, and the copy is unzipped there.
        if (finApplet.packages.isNullOrEmpty()) {
            val appletFolder = appletUnzipCallback.storeImpl.finAppDownloader.buildArchivePath(
                    archivePath,
                    appletUnzipCallback.storeImpl.finAppDownloader.getArchiveFileName(appletUnzipCallback.appletFolder)
            )
            FileUtils.copyFile(File(unzipDir, "app.zip").absolutePath, appletFolder)
            val appletOutputFolder = AppFileUtils.getMiniAppSourceDir(appletUnzipCallback.context, appletUnzipCallback.storeImpl.getFinStoreConfig().storeName, appletUnzipCallback.frameworkVersion, appletUnzipCallback.appletFolder)
            val appletOutputFolderPath = appletOutputFolder.absolutePath
            FileUtils.deleteFile(appletOutputFolderPath)
            UnzipUtils.unzip(
                    appletFolder,
                    appletOutputFolderPath,
                    appletUnzipCallback.unzipTag,
                    callback = object : UnzipListener {
                        // This failure path reports 13016 without deleting any directory.
                        override fun onFailure(info: String) {
                            appletUnzipCallback.callback.onError(
                                    13016,
                                    appletUnzipCallback.context.getLocalResString(R.string.fin_applet_offline_app_unzip_failed).formatText()
                            )
                        }

                        override fun onSuccess() {
                            FLog.d("FinStoreImpl", "unzip app.zip success")
                            try {
                                // Saving the record and reporting success share one try block, so
                                // an exception from the save is reported as 13016 with its text
                                // instead of success.
                                appletUnzipCallback.storeImpl.saveAppletRecord(finApplet)
                                FLog.d("FinStoreImpl", "unzipAppletzip: insert applet info to database")
                                appletUnzipCallback.callback.onSuccess(appletUnzipCallback.appletFolder)
                            } catch (e: Exception) {
                                FLog.e("FinStoreImpl", "unzipAppletzip", e)
                                appletUnzipCallback.callback.onError(13016, e.toString())
                            }
                        }
                    }
            )
        } else {
            // Counts down once per package and finishes after the last one
            val packageCounter = object : (() -> Unit) {
                // Starts at the package count, and each loop path below ends in one invoke, either
                // directly or from an unzip callback. For example, three packages count 3, 2, 1,
                // 0, and only the call that reaches 0 saves and reports.
                var count = finApplet.packages.size

                override fun invoke() {
                    count--
                    FLog.d("FinStoreImpl", "packageCounter: count=$count")
                    if (count == 0) {
                        try {
                            appletUnzipCallback.storeImpl.saveAppletRecord(finApplet)
                            appletUnzipCallback.callback.onSuccess(appletUnzipCallback.appletFolder)
                        } catch (e: Exception) {
                            FLog.e("FinStoreImpl", "onSuccess", e)
                            appletUnzipCallback.callback.onError(13016, e.toString())
                        }
                    }
                }
            }
            // All packages unpack into this shared source directory, which is not deleted first,
            // unlike on the single-package path.
            val packageOutputDir = AppFileUtils.getMiniAppSourceDir(appletUnzipCallback.context, appletUnzipCallback.storeImpl.getFinStoreConfig().storeName, appletUnzipCallback.frameworkVersion, appletUnzipCallback.appletFolder)
            for (finPackage in finApplet.packages) {
                if (ftpkgExist) {
                    // For example, a package named sub1 is looked for at <unzipDir>/sub1.ftpkg.z.
                    val ftpkgPath = unzipDir + File.separator + finPackage.name + ".ftpkg.z"
                    // A name with a .. segment, or a path that resolves outside unzipDir, is
                    // logged and skipped, and it still counts down so the total can reach zero.
                    if (hasParentSegment(finPackage.name) || !isInside(unzipDir, ftpkgPath)) {
                        FLog.e("FinStoreImpl", "invalid package name: ${finPackage.name}")
                        packageCounter.invoke()
                        continue
                    }
                    // Decompresses into the package's own store directory, and the counter is
                    // invoked once this call returns.
                    SdkManagers.getSdkCoreManager().makeDecompress(ftpkgPath, AppFileUtils.getMiniAppStorePackageDir(appletUnzipCallback.context, appletUnzipCallback.storeImpl.getFinStoreConfig().storeName, appletUnzipCallback.frameworkVersion, appletUnzipCallback.appletFolder, finPackage.name).absolutePath)
                    packageCounter.invoke()
                } else {
                    val packagePath = "$archivePath/${finPackage.filename}"
                    val packageSourcePath = "$unzipDir/${finPackage.filename}"
                    // The filename must resolve inside both the archive folder, where the copy is
                    // written, and unzipDir, where it is read from; otherwise the package is
                    // skipped and counted.
                    if (!isInside(archivePath, packagePath) || !isInside(unzipDir, packageSourcePath)) {
                        FLog.e("FinStoreImpl", "invalid package filename: ${finPackage.filename}")
                        packageCounter.invoke()
                        continue
                    }
                    FileUtils.copyFile(packageSourcePath, packagePath)
                    // The unzip is also given a map from the names __subPackageConfig.json and
                    // appservice.app.js to values that PackageManager2 builds for this package.
                    UnzipUtils.unzip(
                            packagePath,
                            packageOutputDir.absolutePath,
                            appletUnzipCallback.unzipTag,
                            mapOf(
                                    "__subPackageConfig.json" to PackageManager2.getSubPackageConfig(finPackage),
                                    "appservice.app.js" to PackageManager2.getAppServiceJs(finPackage)
                            ),
                            callback = object : UnzipListener {
                                // A failed package unzip counts down as well, so the counter
                                // reaches zero whatever the outcome.
                                override fun onFailure(info: String) {
                                    packageCounter.invoke()
                                }

                                override fun onSuccess() {
                                    packageCounter.invoke()
                                }
                            })
                }
            }
        }
    }

    /**
     * Splits on both slash and backslash and matches whole segments, so a..b passes while a/../b
     * is caught; null gives false.
     */
    private fun hasParentSegment(name: String?): Boolean {
        return name != null && name.split('/', '\\').any { it == ".." }
    }

    /**
     * Compares canonical paths and requires a strict child of baseDir. For example, base /d with
     * path /d/../e/x becomes /e/x and fails, and baseDir itself fails because of the trailing
     * separator. Any exception yields false.
     */
    private fun isInside(baseDir: String, path: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            val target = File(path).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

}
