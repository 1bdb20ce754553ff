package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * Where the applet store keeps its files, all under filesDir/finapplet:
 * `<store>/archives/<appId>/<type>/<version>_<md5>` downloaded archives,
 * `<store>/<frameworkVersion>/<appId>` unpacked applets, `<store>/applet/<appId>` an applet's own
 * data, and `<key>/framework/<version>` installed frameworks (key: a store name or its MD5).
 */
object AppFileUtils {

    private const val ROOT = "finapplet"
    private const val COMPILED_TAG = ".compiled"
    private const val UNZIPPED_INFO = "unzipped.json"

    /** The record left in an unpacked applet folder of which version it holds. */
    data class UnzippedInfo(val appVersion: String? = null)

    fun getAppsRootDir(context: Context): String = File(context.filesDir, ROOT).absolutePath

    private fun storeDir(context: Context, storeName: String) = File(getAppsRootDir(context), storeName)

    fun getAppArchive(context: Context, storeName: String, appId: String): File =
        File(File(storeDir(context, storeName), "archives"), appId)

    fun getAppletCacheDir(
        context: Context, storeName: String, appId: String, appletType: String,
        version: String?, fileMd5: String?
    ): String = File(File(getAppArchive(context, storeName, appId), appletType), "${version.orEmpty()}_${fileMd5.orEmpty()}").absolutePath

    /** Same folder as [getAppletCacheDir]: where an archive of that version and hash is kept. */
    fun getMiniAppArchivePath(
        context: Context, storeName: String, appId: String, appletType: String,
        version: String?, fileMd5: String?
    ): String = getAppletCacheDir(context, storeName, appId, appletType, version, fileMd5)

    fun getAppletDirWithoutFramework(context: Context, storeName: String, appId: String): File =
        File(File(storeDir(context, storeName), "applet"), appId)

    fun getMiniAppDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(File(storeDir(context, storeName), frameworkVersion), appId)

    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "source")

    fun getMiniAppStorePackageDir(
        context: Context, storeName: String, frameworkVersion: String, appId: String, packageName: String?
    ): File = File(File(getMiniAppDir(context, storeName, frameworkVersion, appId), "packages"), packageName.orEmpty())

    /** What version the unpacked folder holds, or null when none is recorded. */
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): UnzippedInfo? {
        val file = File(getMiniAppDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO)
        if (!file.isFile) return null
        return try {
            gSon.fromJson(file.readText(), UnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Records in the unpacked folder which version it holds (read by [getUnzippedInfo]). */
    fun writeUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String, info: UnzippedInfo) {
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO).writeText(gSon.toJson(info))
    }

    private fun frameworkDir(context: Context, key: String) = File(File(getAppsRootDir(context), key), "framework")

    fun getFrameworkArchivesPath(context: Context, storeName: String): String =
        File(frameworkDir(context, storeName), "archives").absolutePath

    fun getFrameworkVersionDir(context: Context, key: String, version: String): File =
        File(frameworkDir(context, key), version)

    fun getStreamLoadFrameworkFile(context: Context, key: String, version: String): File =
        File(getFrameworkVersionDir(context, key, version), "framework")

    fun getFrameworkInfoPath(context: Context, key: String): String =
        File(frameworkDir(context, key), "framework.json").absolutePath

    fun getFrameworkInfoFile(context: Context, storeName: String): File? =
        File(getFrameworkInfoPath(context, storeName))

    /** The marker file written once a framework version is fully installed. */
    fun getCompiledTagName(): String = COMPILED_TAG

    fun isFrameworkExists(context: Context, key: String, version: String): Boolean =
        File(getFrameworkVersionDir(context, key, version), COMPILED_TAG).exists()
}
