/*
 * Builds every on-disk path the applet store uses, starting from filesDir and adding the store
 * name or key, the framework version and the applet id. It also reads and writes, through gSon,
 * the small JSON records kept beside unpacked and stream-loaded files. Most functions only compute
 * a File or a path. The functions that write records, and the TBS core folder getter, create their
 * folders first. A framework version counts as installed only when its marker file exists,
 * whatever else its folder holds.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppStreamLoadUnzippedInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where the applet store keeps its files, all under filesDir/finapplet:
 * `<store>/archives/<appId>/<type>/<version>/<md5>` downloaded archives,
 * `<store>/<frameworkVersion>/apps/<appId>` unpacked applets, `<store>/streampackage/<frameworkVersion>/<appId>`
 * stream-loaded (ftpkg) packages, `<store>/applet/<appId>` an applet's own data, and
 * `<key>/<version>/framework` installed frameworks (key: a store name or its MD5), so that
 * "../../../framework/" from an applet's source folder names its framework version's folder;
 * `<key>/framework` keeps the framework archives and info.
 */
object AppFileUtils {

    /**
     * Every path starts at filesDir/finapplet, so changing this name leaves existing data out of
     * reach.
     */
    private const val ROOT = "finapplet"
    /**
     * A file whose existence alone marks a framework version as installed; isFrameworkExists
     * checks for it.
     */
    private const val COMPILED_TAG = ".compiled"
    /**
     * The JSON record written into an unpacked applet's folder; stream-loaded packages put the
     * package name in front of it.
     */
    private const val UNZIPPED_INFO = "unzipped.json"

    /** The name ending of a stream-loaded package once decompressed (the download is ".ftpkg.z"). */
    const val STREAMPACKAGE_FILE_SUFFIX = ".ftpkg"

    /** The name ending of a package file in [getPackFile]'s folder. */
    const val PACKAGE_SUFFIX = STREAMPACKAGE_FILE_SUFFIX

    /** A package's configuration file beside its unpacked files: "<package name>.config.json". */
    const val PACKAGE_CONFIG_SUFFIX = ".config.json"

    /** A package cache archive (its files in one zip) beside the applet's files: "<package name>.cache". */
    const val CACHE_PACKAGE_SUFFIX = ".cache"

    fun getAppsRootDir(context: Context): String = File(context.filesDir, ROOT).absolutePath

    private fun storeDir(context: Context, storeName: String) = File(getAppsRootDir(context), storeName)

    /**
     * The parent of every downloaded version of one applet in one store, so removing this folder
     * clears all of them at once.
     */
    fun getAppArchive(context: Context, storeName: String, appId: String): File =
        File(File(storeDir(context, storeName), "archives"), appId)

    /**
     * Where an archive of that version and hash is kept: one folder per version, then per MD5
     * (AppletDownloader tells the current archive from old ones by "/<version>/<md5>/" in the path).
     */
    fun getAppArchivePath(
        context: Context, storeName: String, appId: String, appletType: String,
        version: String?, fileMd5: String?
    ): String = File(File(File(getAppArchive(context, storeName, appId), appletType), version.orEmpty()), fileMd5.orEmpty()).absolutePath

    /** [getAppArchivePath] of the applet, with a trailing separator. */
    fun getArchiveDirPath(context: Context, appInfo: FinAppInfo): String =
        getAppArchivePath(
            context, appInfo.finStoreConfig.storeName, appInfo.appId, appInfo.appType,
            appInfo.appVersion, appInfo.md5
        ) + File.separator

    /** Same folder as [getAppArchivePath]: where an archive of that version and hash is kept. */
    fun getMiniAppArchivePath(
        context: Context, storeName: String, appId: String, appletType: String,
        version: String?, fileMd5: String?
    ): String = getAppArchivePath(context, storeName, appId, appletType, version, fileMd5)

    /**
     * Keyed only by store and applet id, so this data is not tied to any framework version.
     */
    fun getAppletDirWithoutFramework(context: Context, storeName: String, appId: String): File =
        File(File(storeDir(context, storeName), "applet"), appId)

    /** Makes the applet's own data folder in its store, before its screen sets the applet up. */
    fun prepareAppletFiles(context: Context, storeName: String, appId: String) {
        // The result of mkdirs is ignored, and it returns false when the folder already exists, so
        // repeated calls do no harm.
        getAppletDirWithoutFramework(context, storeName, appId).mkdirs()
    }

    /**
     * The framework version is part of the path, so each framework version has its own copy of an
     * applet's unpacked files.
     */
    fun getMiniAppDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(File(File(storeDir(context, storeName), frameworkVersion), "apps"), appId)

    /**
     * From here, three levels up is <store>/<frameworkVersion>, the same folder that
     * getFrameworkVersionDir puts framework/ under.
     */
    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "source")

    fun getMiniAppStorePackageDir(
        context: Context, storeName: String, frameworkVersion: String, appId: String, packageName: String?
    ): File = File(File(getMiniAppDir(context, storeName, frameworkVersion, appId), "packages"), packageName.orEmpty())

    /** What the unpacked folder holds, or null when none is recorded. */
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? {
        val file = File(getMiniAppDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO)
        // A missing record and an unreadable or malformed one both give null, so a corrupt record
        // reads the same as no record.
        if (!file.isFile) return null
        return try {
            // Gson returns null for empty text, and the nullable return type passes that on.
            gSon.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Records in the unpacked folder what it holds (read by [getUnzippedInfo]). */
    fun writeUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String, info: FinAppUnzippedInfo) {
        val dir = getMiniAppDir(context, storeName, frameworkVersion, appId)
        // The folder is made first because writeText does not create parent folders; any existing
        // record is overwritten.
        dir.mkdirs()
        File(dir, UNZIPPED_INFO).writeText(gSon.toJson(info))
    }

    /** The folder of an applet's stream-loaded packages for a framework version. */
    fun getStreamPackageFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(File(File(storeDir(context, storeName), "streampackage"), frameworkVersion), appId)

    /** The folder of an applet's package files for a framework version: see [getStreamPackageFile]. */
    fun getPackFile(context: Context, storeName: String?, frameworkVersion: String, appId: String): File =
        getStreamPackageFile(context, storeName.orEmpty(), frameworkVersion, appId)

    /** Where a stream-loaded main package is decompressed while it downloads. */
    fun getStreamLoadAppletFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getStreamPackageFile(context, storeName, frameworkVersion, appId), "$appId$STREAMPACKAGE_FILE_SUFFIX.download")

    /** Where a verified stream-loaded main package is kept (its applet record's path). */
    fun getStreamLoadAppletDestFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getStreamPackageFile(context, storeName, frameworkVersion, appId), "$appId$STREAMPACKAGE_FILE_SUFFIX")

    /** Where a stream-loaded subpackage is decompressed while it downloads. */
    fun getSubpackageDownloadFile(context: Context, storeName: String, frameworkVersion: String, appId: String, subpackage: Package): File =
        File(getStreamPackageFile(context, storeName, frameworkVersion, appId), "${subpackage.name}$STREAMPACKAGE_FILE_SUFFIX.download")

    /** Where a verified stream-loaded subpackage is kept. */
    fun getSubpackageFile(context: Context, storeName: String, frameworkVersion: String, appId: String, packageName: String?): File =
        File(getStreamPackageFile(context, storeName, frameworkVersion, appId), "$packageName$STREAMPACKAGE_FILE_SUFFIX")

    /** Where a subpackage fetched ahead of use (not recorded as the applet's) is kept. */
    fun getSubpackageCacheFile(context: Context, storeName: String, frameworkVersion: String, appId: String, packageName: String?): File =
        File(File(getStreamPackageFile(context, storeName, frameworkVersion, appId), "cache"), "$packageName$STREAMPACKAGE_FILE_SUFFIX")

    /** Records beside a stream-loaded subpackage which build of it is there. */
    fun saveStreamLoadUnzippedInfo(
        context: Context, storeName: String?, frameworkVersion: String?, appId: String, packageName: String,
        info: FinAppStreamLoadUnzippedInfo
    ) {
        val dir = getStreamPackageFile(context, storeName.orEmpty(), frameworkVersion.orEmpty(), appId)
        dir.mkdirs()
        // Each record is named after its package, so package main gives main.unzipped.json and
        // several packages share one folder without clashing.
        File(dir, "$packageName.$UNZIPPED_INFO").writeText(gSon.toJson(info))
    }

    /**
     * The unversioned per-key framework folder, <root>/<key>/framework, which holds the archives
     * and framework.json and is separate from each versioned install folder.
     */
    private fun frameworkDir(context: Context, key: String) = File(File(getAppsRootDir(context), key), "framework")

    /**
     * The archives sit in the unversioned framework folder, which all framework versions of that
     * store share.
     */
    fun getFrameworkArchivesPath(context: Context, storeName: String): String =
        File(frameworkDir(context, storeName), "archives").absolutePath

    /**
     * The versioned install folder: key s and version 1.2 give <root>/s/1.2/framework, where the
     * marker file and service.html also live.
     */
    fun getFrameworkVersionDir(context: Context, key: String, version: String): File =
        File(File(File(getAppsRootDir(context), key), version), "framework")

    /**
     * A stream-loaded framework is a file named framework inside the install folder, so the path
     * ends in <version>/framework/framework.
     */
    fun getStreamLoadFrameworkFile(context: Context, key: String, version: String): File =
        File(getFrameworkVersionDir(context, key, version), "framework")

    /**
     * Lives beside the archives in the unversioned folder, so it is shared by all versions under
     * the key.
     */
    fun getFrameworkInfoPath(context: Context, key: String): String =
        File(frameworkDir(context, key), "framework.json").absolutePath

    fun getFrameworkInfoFile(context: Context, storeName: String): File? =
        File(getFrameworkInfoPath(context, storeName))

    /** The marker file written once a framework version is fully installed. */
    fun getCompiledTagName(): String = COMPILED_TAG

    /**
     * Checks only for the marker, not the files, so a partly filled folder without .compiled
     * counts as absent.
     */
    fun isFrameworkExists(context: Context, key: String, version: String): Boolean =
        File(getFrameworkVersionDir(context, key, version), COMPILED_TAG).exists()

    /** [isFrameworkExists] under the name some callers use. */
    fun isFrameworkExist(context: Context, key: String, version: String): Boolean = isFrameworkExists(context, key, version)

    /** [isFrameworkExists]: the framework [version] is fully installed for the store. */
    fun checkFrameworkVersion(context: Context, storeName: String, version: String): Boolean =
        isFrameworkExists(context, storeName, version)

    /** The info file (framework.json) of the framework installed under [key]. */
    fun getFrameworkFile(context: Context, key: String): File = File(getFrameworkInfoPath(context, key))

    /**
     * True when the framework version [frameworkVersion] that applet [appId]'s files are laid out for
     * is fully installed, under any store's folder (the applet's store is not passed in).
     */
    fun checkAppletFiles(context: Context, appId: String, frameworkVersion: String?): Boolean =
        File(getAppsRootDir(context)).listFiles()?.any {
            // Scans every folder directly under the root and stops at the first whose versioned
            // install folder holds the marker. listFiles returns null when the root is missing,
            // and the == true comparison turns that into false.
            isFrameworkExists(context, it.name, frameworkVersion.orEmpty())
        } == true

    /** The service page that a preloaded service runs, beside the framework's service.js of [version]. */
    fun getServiceHtmlFile(context: Context, storeName: String, version: String?): File =
        File(getFrameworkVersionDir(context, storeName, version.orEmpty()), "service.html")

    /** The native library [libraryName] as the app installed it (its native library folder). */
    fun getLibraryPath(context: Context, libraryName: String): String =
        File(context.applicationInfo.nativeLibraryDir, System.mapLibraryName(libraryName)).absolutePath

    /** Where a local X5 (TBS) core is downloaded and installed from (made when missing). */
    fun getTbsCoreDir(context: Context): File = File(getAppsRootDir(context), "tbs").apply { mkdirs() }

    /** The URL and ETag of the local X5 core last downloaded (TbsCoreDownloadInfoCache as JSON). */
    fun getTbsCoreDownloadInfoCacheFile(context: Context): File = File(getTbsCoreDir(context), "tbs_core_download_info.json")
}
