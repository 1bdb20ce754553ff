/*
 * Serves a running applet's source files out of zip archives: the "<package>.cache" archives in
 * its source folder, or the stream-load bundles of its framework and source. Each entry point
 * follows the same path. A url or path is cut to an entry name relative to the source or framework
 * folder, with the query and leading slash dropped. The archive is opened with ZipFile. The
 * entry's bytes are then either written to the applet's pending file on disk or wrapped by
 * response into a WebResourceResponse. Most callers log read failures with FLog and turn them into
 * null, false or an unwritten file; readCachedAppFile and prepareFile let them through.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.IOException
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.util.zip.ZipFile

/**
 * File work on a running applet's own source folder (the one [AppConfig.getMiniAppSourcePath] names).
 */
object AppFileUtils2 {

    /**
     * Tag for every FLog entry this object writes.
     */
    private const val TAG = "AppFileUtils2"

    /** True when the applet [appInfo] has the file [path] (relative to its source folder) unpacked. */
    fun hasFile(appInfo: FinAppInfo, context: Context, path: String): Boolean {
        // The folder is picked by store name, framework version (empty when null) and appId, so
        // the same applet under another framework version is looked for in another folder.
        val sourceDir = AppFileUtils.getMiniAppSourceDir(context, appInfo.finStoreConfig.storeName,
            appInfo.frameworkVersion.orEmpty(), appInfo.appId)
        // isFile is false for a folder of that name as well as for a missing file, and a file kept
        // only inside a .cache archive counts as missing here.
        return File(sourceDir, path.removePrefix("/")).isFile
    }

    /**
     * The file [path] of the applet (relative to its folder [sourcePath]) out of its package cache
     * archives ("<package>.cache" in that folder); a file in none of them fails.
     */
    fun readCachedAppFile(context: Context, path: String, sourcePath: String): ByteArray {
        // An absolute path under sourcePath and a relative one end as the same entry name. With
        // sourcePath "/data/src", both "/data/src/pages/a.js" and "/pages/a.js" become
        // "pages/a.js".
        val name = path.removePrefix(sourcePath).removePrefix("/")
        // Archives are tried in the order listFiles returns them, and that order is not defined,
        // so when two archives hold the same entry either copy may be returned. The non-local
        // return stops at the first hit, and use still closes that zip. A missing folder gives
        // null from listFiles, so no archive is tried.
        File(sourcePath).listFiles { f -> f.name.endsWith(AppFileUtils.CACHE_PACKAGE_SUFFIX) }?.forEach { archive ->
            ZipFile(archive).use { zip ->
                zip.getEntry(name)?.let { entry -> return zip.getInputStream(entry).use { it.readBytes() } }
            }
        }
        // Reached when the folder is missing, holds no archive, or no archive has the entry.
        // FileNotFoundException is an IOException, so callers catching IOException catch this too.
        throw FileNotFoundException("$name in the package caches of $sourcePath")
    }

    /**
     * The file [path] of a local applet (absolute under its source folder, or relative to that
     * folder), written out of its package cache archives first when it is kept in them.
     */
    @JvmStatic
    fun resolveLocalFile(context: Context, path: String, appConfig: AppConfig): File =
        getPendingFile(context, path.removePrefix(appConfig.getMiniAppSourcePath(context)), appConfig)

    /**
     * The file [path] of the applet's source (relative to its folder): an applet kept in package
     * cache archives has it written out of them first; a file in none of them is missing.
     */
    fun getPendingFile(context: Context, path: String, appConfig: AppConfig): File {
        val file = appConfig.getMiniAppSourcePendingFile(context, path)
        // An existing file is returned as it is, so a copy written earlier is never refreshed from
        // the archives. Only an applet that AppletCacheManager reports as cached is looked up in
        // them.
        if (!file.exists() && AppletCacheManager.isAppletCached(appConfig.appId)) {
            try {
                // path is already relative here, so readCachedAppFile only has a leading slash
                // left to drop.
                val bytes = readCachedAppFile(context, path, appConfig.getMiniAppSourcePath(context))
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
            } catch (e: IOException) {
                FLog.e(TAG, "getPendingFile $path", e)
            }
        }
        return file
    }

    /**
     * The applet's file [path] (absolute inside the applet's source folder, or relative to it),
     * written out of the package caches when it is not there yet.
     */
    fun getStreamFile(context: Context, path: String, appConfig: AppConfig): File =
        StreamLoadUtil.getStreamFile(context, path.removePrefix(appConfig.getMiniAppSourcePath(context)), appConfig)

    /** True when the applet's framework and packages came by stream load (one bundle each). */
    fun isStreamLoad(finAppInfo: FinAppInfo, context: Context): Boolean =
        AppletCacheManager.isStreamLoaded(finAppInfo.appId)

    /**
     * The answer to a web view's request [url] for a framework file, out of the framework's
     * stream-load bundle (a zip of the framework folder); null when the bundle lacks it.
     */
    fun getStreamLoadResponse(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        val name = url.substringBefore('?').substringAfter(appConfig.getFrameworkDir(context).absolutePath).removePrefix("/")
        return try {
            // The bundle is opened anew for each request and closed by use before returning, so
            // the response carries a copy of the bytes, not a stream into the zip.
            ZipFile(appConfig.getStreamLoadFrameworkFile(context)).use { zip ->
                zip.getEntry(name)?.let { response(name, zip.getInputStream(it).use { input -> input.readBytes() }) }
            }
        } catch (e: IOException) {
            // A missing or unreadable bundle is logged and answered with null, the same as a
            // missing entry.
            FLog.e(TAG, "getStreamLoadResponse $url", e)
            null
        }
    }

    /** The answer to a web view's request [url] for an applet file kept in its package cache archives. */
    fun getCachedAppResponse(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        val sourcePath = appConfig.getMiniAppSourcePath(context)
        // The part after sourcePath keeps its leading slash; readCachedAppFile drops it.
        val path = url.substringBefore('?').substringAfter(sourcePath)
        return try {
            // A file in no archive throws FileNotFoundException, which becomes null here just like
            // a broken archive does.
            response(path, readCachedAppFile(context, path, sourcePath))
        } catch (e: IOException) {
            FLog.e(TAG, "getCachedAppResponse $url", e)
            null
        }
    }

    private fun response(name: String, bytes: ByteArray): WebResourceResponse {
        // The type comes from the text after the last dot. No extension, or one MimeTypeMap
        // doesn't know, gives application/octet-stream.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "")) ?: "application/octet-stream"
        // UTF-8 is declared for every file, binary ones included, and the whole body is held in
        // memory.
        return WebResourceResponse(mime, "UTF-8", ByteArrayInputStream(bytes))
    }

    /**
     * Copies the app's asset [fileName] into the applet's source folder under the same name, as an
     * applet bundled in the assets needs; false when the asset is missing or cannot be copied.
     */
    fun copyFromAssets(context: Context, fileName: String, appConfig: AppConfig): Boolean =
        try {
            // assets.open throws IOException for a missing asset, caught below. A fileName with
            // folders gets the same folders under the source folder, because copyToFile makes the
            // parent folder.
            FileUtils.copyToFile(context.assets.open(fileName), File(appConfig.getMiniAppSourcePath(context), fileName).absolutePath)
            true
        } catch (e: IOException) {
            FLog.e(TAG, "copyFromAssets $fileName", e)
            false
        }

    /**
     * Writes the applet's file or folder [path] (relative to its source folder) out of its package
     * cache archives, each file that is not there yet.
     */
    @JvmStatic
    fun prepareFile(context: Context, path: String, appConfig: AppConfig) {
        val sourcePath = appConfig.getMiniAppSourcePath(context)
        // Leading and trailing slashes are dropped, so "pages/" and "/pages" both select the
        // folder "pages". An empty name, from "" or "/", selects every file of every archive.
        val name = path.removePrefix("/").removeSuffix("/")
        // Nothing here catches IOException, so a broken archive ends the walk and the error
        // reaches the caller. Archives are walked in the undefined listFiles order.
        File(sourcePath).listFiles { f -> f.name.endsWith(AppFileUtils.CACHE_PACKAGE_SUFFIX) }?.forEach { archive ->
            ZipFile(archive).use { zip ->
                zip.entries().asSequence()
                    .filter { !it.isDirectory && (name.isEmpty() || it.name == name || it.name.startsWith("$name/")) }
                    .forEach { entry ->
                        val file = File(sourcePath, entry.name)
                        // Files already on disk are kept. An entry whose canonical path falls
                        // outside the source folder, such as a name with "../", is skipped, and so
                        // is an entry naming the folder itself.
                        if (!file.exists() && file.canonicalPath.startsWith(File(sourcePath).canonicalPath + File.separator)) {
                            file.parentFile?.mkdirs()
                            // The entry is streamed straight into the file without being held in
                            // memory.
                            zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                        }
                    }
            }
        }
    }

    /** The stream-load bundle of the applet [appConfig] runs (a zip of its source). */
    private fun streamPackage(context: Context, appConfig: AppConfig): File = AppFileUtils.getStreamPackageFile(
        context, appConfig.storeName, appConfig.frameworkVersion, appConfig.appId
    )

    /** The entry [name] of the zip [file]; null when the zip or the entry is missing. */
    private fun readZipEntry(file: File, name: String): ByteArray? = try {
        // use closes the zip on both paths. A missing entry gives null without a log entry; a
        // missing or broken zip is logged below.
        ZipFile(file).use { zip -> zip.getEntry(name)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
    } catch (e: IOException) {
        FLog.e(TAG, "readZipEntry $name of $file", e)
        null
    }

    /**
     * The answer to a web view's request [url] for a source file of a stream-loaded applet, out of
     * its bundle; null when the bundle lacks it.
     */
    fun interceptSourceRequest(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        // Cut as in getStreamLoadResponse, but against the source folder: ".../src/pages/a.js?x=1"
        // gives "pages/a.js".
        val name = url.substringBefore('?').substringAfter(appConfig.getMiniAppSourcePath(context)).removePrefix("/")
        return readZipEntry(streamPackage(context, appConfig), name)?.let { response(name, it) }
    }

    /** Writes the file [path] of a stream-loaded applet out of its bundle into its source folder, when the bundle has it. */
    fun extractSourceFile(context: Context, path: String, appConfig: AppConfig) {
        // A missing entry returns without touching the disk. Unlike getPendingFile, an existing
        // file is overwritten.
        val bytes = readZipEntry(streamPackage(context, appConfig), path.removePrefix("/")) ?: return
        // The pending file is asked for with path as given, leading slash included; only the entry
        // name loses it.
        val file = appConfig.getMiniAppSourcePendingFile(context, path)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    /**
     * The framework file [path] out of the framework's stream-load bundle when the applet [info]
     * came by stream load; null otherwise, or when the bundle lacks it.
     */
    fun readFrameworkFile(context: Context, info: FinAppInfo, path: String): ByteArray? {
        // Only a stream-loaded applet has a framework bundle to read, so any other applet gets
        // null.
        if (!isStreamLoad(info, context)) return null
        // The framework bundle is found by store name and framework version alone, without appId,
        // unlike streamPackage.
        val bundle = AppFileUtils.getStreamLoadFrameworkFile(context, info.finStoreConfig.storeName, info.frameworkVersion.orEmpty())
        return readZipEntry(bundle, path.removePrefix("/"))
    }
}
