/*
 * Downloads applet main packages and subpackages, stores them under per-store archive directories,
 * verifies them and reports the resulting file through a shared request manager. The public entry
 * points choose between a plain zip URL, checked by MD5, and an ftpkg URL, whose bytes are
 * streamed through AppletCacheManager's decompressor and checked by SHA-256. Input problems such
 * as a blank URL or an unusable file name go straight to callback.onError. Past those checks, each
 * download is wrapped in a FinRequest and started through finRequestManager. Success reaches
 * onRequestSuccess, and each failure reaches onRequestFailure with a lambda that repeats the same
 * download for a FinRequest the manager supplies. Subpackages of local-interface applets are
 * fetched by a configured handler instead of OkHttp, and separate helpers find a usable cached
 * applet, detect a stale unpacked copy and delete archives of older versions.
 */
package com.syvonix.lib.applet.appinfo

import android.app.Application
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.convert.toFetchAppletInfo
import com.syvonix.lib.applet.convert.LocalAppletHandlerLoader
import com.syvonix.lib.applet.main.AppInfoTypeChecker as FinAppInfoTypeChecker
import com.syvonix.lib.applet.model.FinAppStreamLoadUnzippedInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.coalesce
import com.syvonix.lib.applet.modules.ext.deleteFiles
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.listAllFiles
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.request.FinRequest
import com.syvonix.lib.applet.request.RequestDeduplicator as FinRequestManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.IoUtils
import org.json.JSONObject
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class AppletDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Built once, on first use, and shared by every main-package and subpackage call. The
     * 100-second connect, read and write timeouts apply to whole archive downloads. Logging is
     * enabled from the debug flag.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(100L, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .build()
    }

    /**
     * Holds the in-flight FinRequests whose result is a File. Every download method hands its
     * outcome here, so success, failure and retry all pass through this one instance.
     */
    private val finRequestManager: FinRequestManager<File> by lazy { FinRequestManager<File>() }

    /**
     * A getter rather than a stored field, so each access calls getInstance(application) again.
     */
    private val appletStore: DomainCrtStoreManager
        get() = DomainCrtStoreManager.getInstance(application)

    /**
     * The applet cache that findLocalApplet reads, reached through appletStore on every access.
     */
    private val finRequestCache2: DomainCrtCache
        get() = appletStore.getAppletStore()

    /**
     * Used by the subpackage paths (verifySubpackageFile and finalizeSubpackage) to mark
     * finRequest as finished with the given file. It passes the same arguments as
     * enqueueFileRequest.
     */
    private fun enqueueFileDownload(
        request: FinRequest<File>,
        file: File
    ) {
        finRequestManager.onRequestSuccess(request, file, 10L)
    }

    /**
     * Used by the main-package paths (downloadApplet and finalizeAppletFile) to report the saved
     * archive as the successful result of finRequest.
     */
    private fun enqueueFileRequest(
        request: FinRequest<File>,
        file: File
    ) {
        finRequestManager.onRequestSuccess(request, file, 10L)
    }

    /** [findLocalApplet] under the name the result states use. */
    fun queryApplet(appId: String?, appType: String?): FinApplet? = findLocalApplet(appId, appType)

    /**
     * Returns a cached applet only if it can be used as it stands. A blank appId or appType, or no
     * cache entry for the parsed type, gives null.
     */
    fun findLocalApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }
        if (appType.isNullOrBlank()) {
            return null
        }

        // appType is parsed into a FinAppletType before the lookup. The lookup key is therefore
        // the id plus the parsed type, not the raw string.
        val app = finRequestCache2.getApplet(appId, FinAppletType.parse(appType)) ?: return null

        val subpackages = app.packages

        // Without subpackages, the applet must point at a single archive that exists on disk. With
        // subpackages, only a non-null frameworkVersion is required, and no file is checked.
        if (subpackages.isNullOrEmpty()) {
            val path = app.path
            if (!path.isNullOrEmpty() && app.frameworkVersion != null) {
                // Because && binds before ||, a path passes if it contains "appId/appType" and
                // ends with "appId.zip", or if it ends with the stream-package suffix alone. For
                // example, with appId a1 and type release, ".../a1/release/.../a1.zip" passes.
                if (path.contains("$appId/$appType") && path.endsWith("$appId.zip") ||
                        path.endsWith(AppFileUtils.STREAMPACKAGE_FILE_SUFFIX)) {
                    if (File(path).exists()) {
                        return app
                    }
                }
            }
        } else {
            if (app.frameworkVersion != null) {
                return app
            }
        }

        return null
    }

    /**
     * Collects archive files that do not belong to the applet's current version. A null applet, a
     * blank id, type or fileMd5, or a missing or empty archive directory gives null.
     */
    private fun findOldArchiveFiles(applet: FinApplet?): List<File>? {
        if (applet == null) {
            return null
        }

        val appId = applet.id
        if (appId.isNullOrBlank()) {
            return null
        }

        val appType = applet.appletType
        if (appType.isNullOrBlank()) {
            return null
        }

        val md5 = applet.fileMd5
        if (md5.isNullOrBlank()) {
            return null
        }

        val appletDir = AppFileUtils.getAppArchive(application, finStoreConfig.storeName, appId)
        if (!appletDir.exists() || !appletDir.isDirectory) {
            return null
        }

        // Each subdirectory of the applet's archive directory is scanned. Its name is compared
        // with appType to tell whether it holds the current type's files.
        val archiveDirs = appletDir.listFiles(FileFilter { it.isDirectory })
        if (archiveDirs.isNullOrEmpty()) {
            return null
        }

        val info = applet.version
        val packages = applet.packages

        // Given version 1.2.0 and md5 abc, the file ".../release/1.2.0/abc/a1.zip" is kept. The
        // file ".../release/1.1.0/def/a1.zip" is returned as old. So is any file under a directory
        // for another type.
        val oldArchiveFiles = archiveDirs.map {
            val dirName = it.name
            it.listAllFiles { file ->
                // 当前版本的主包和分包不算旧文件
                val isCurrentArchive = dirName == appType &&
                        file.absolutePath.contains("/$info/$md5/") &&
                        (file.name == "$appId.zip" || packages?.any { pkg -> pkg.filename == file.name } == true)
                // Subpackage files match by exact file name against the applet's packages. A null
                // package list leaves only the main "appId.zip" as current.
                !isCurrentArchive
            }
        }.flatten()
        FLog.d("FinAppDownloader", "getOldAppletArchiveFiles ${oldArchiveFiles.map { it.absolutePath }}")

        return oldArchiveFiles
    }

    /**
     * Main-package archives are always named after the applet id, for example "a1" gives "a1.zip".
     * findLocalApplet and findOldArchiveFiles rely on this name.
     */
    fun getArchiveFileName(appId: String): String {
        return "$appId.zip"
    }

    /**
     * Drops one trailing slash so the join never doubles it. For example, "/data/x/" plus "a.zip"
     * gives "/data/x/a.zip".
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "${archivePath.removeSuffix("/")}/$archiveFileName"
    }

    /**
     * Resolves both paths canonically and requires the target to lie strictly below dir. For
     * example, "sub/a.zip" passes, while "../a.zip" resolves outside and is rejected. Any
     * IOException during resolution counts as outside.
     */
    private fun isInsideDirectory(dir: String, fileName: String): Boolean {
        return try {
            val base = File(dir).canonicalFile
            val target = File(buildArchivePath(dir, fileName)).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Starts a main-package download. The ftpkg URL wins when it is non-empty, and the plain url
     * is used otherwise. The chosen flag is carried down so that the response is handled as a
     * stream package or as a zip.
     */
    fun downloadAppletPackage(skipRecord: Boolean, finApplet: FinApplet, frameworkVersion: String, callback: FinCallback<File>) {
        //是否是ftpkg压缩包标记
        var useFtpkg: Boolean = false
        val appUrl: String = if (!TextUtils.isEmpty(finApplet.ftpkgUrl)) {
            val url: String = finApplet.ftpkgUrl!!
            useFtpkg = true
            // When skipRecord is false, the choice is recorded in AppletCacheManager. Only the
            // ftpkg branch calls reset() first; the plain branch just records false.
            if (!skipRecord) {
                AppletCacheManager.reset()
                AppletCacheManager.setUseFtpkg(finApplet.id, true)
            }
            url
        } else {
            if (!skipRecord) {
                AppletCacheManager.setUseFtpkg(finApplet.id, false)
            }
            AppletTextUtils.nullToEmpty(finApplet.url)
        }
        // A blank URL fails at once with 12012, before any FinRequest exists, so the request
        // manager never sees this attempt.
        if (appUrl.isBlank()) {
            return callback.onError(
                    12012,
                    AppletTextUtils.orDefault(
                            application.getLocalResString(R.string.fin_applet_applet_url_null)))
        }

        val sdkKey = finStoreConfig.sdkKey

        val groupId = AppletTextUtils.nullToEmpty(finApplet.groupId)

        // Every download request carries the common SDK headers plus an organId header. The header
        // is empty when groupId is null.
        val request = Request.Builder()
                .addCommonHeaders(sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .header("organId", groupId)
                .url(appUrl)
                .build()
        val finRequest = FinRequest(appUrl, request, callback)

        // The network call lives in the lambda, so finRequestManager decides when downloadApplet
        // runs for this FinRequest.
        finRequestManager.requestWithoutDuplicate(finRequest) {
            downloadApplet(finApplet, appUrl, frameworkVersion, useFtpkg, finRequest)
        }
    }

    /**
     * Performs one HTTP attempt for finRequest. It is also re-entered by
     * fallbackRequestMainPackage with a FinRequest from the manager, which is why it reads only
     * its arguments.
     */
    private fun downloadApplet(
        app: FinApplet,
        appUrl: String,
        framework: String,
        useFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        val appId = AppletTextUtils.nullToEmpty(app.id)
        val appVersion = AppletTextUtils.nullToEmpty(app.version)
        // A missing sequence is coalesced to -1 for event recording.
        val appSequence = app.sequence.coalesce(-1)
        val appType = AppletTextUtils.nullToEmpty(app.appletType)
        val appMD5 = AppletTextUtils.nullToEmpty(app.fileMd5)
        val inGrayRelease = app.inGrayRelease
        val groupId = AppletTextUtils.nullToEmpty(app.groupId)
        FLog.d("FinAppDownloader", "downloadApplet finRequest : $finRequest")

        logDownloadRequest(appId, appUrl)

        client.newCall(finRequest.request)
            .enqueue(object : Callback {
                // Transport failures retry through requestWithFallback with 12024. They are also
                // recorded as a download event, which recordDownloadEvent limits to release
                // applets.
                override fun onFailure(call: Call, e: IOException) {
                    val errorMsg = AppletTextUtils.nullToEmpty(e.message)
                    logDownloadResponse(false, appId, appUrl, null, errorMsg)
                    requestWithFallback(12024,
                        application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                        app, appUrl, framework, useFtpkg, finRequest)
                    recordDownloadEvent(appId, appVersion, appSequence, appType, inGrayRelease, framework, groupId, appUrl, errorMsg)
                }

                override fun onResponse(call: Call, response: Response) {
                    val statusCode = response.code()

                    FLog.d("FinAppDownloader", "statusCode : $statusCode")
                    // Only 200 counts as success. Any other status is turned into an ApiError
                    // below, with 12024 as the translated default.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (useFtpkg) {
                            // An empty framework version is replaced by "0.0.0", so the
                            // stream-package path always has a framework segment. The same value
                            // goes on to finalizeAppletFile.
                            val apFrameWork = if (framework.isEmpty()) "0.0.0" else framework
                            val encryptedSubPackPath = AppFileUtils.getStreamLoadAppletFile(application, finStoreConfig.storeName, apFrameWork, appId).absolutePath
                            val file = File(encryptedSubPackPath)
                            if (!file.exists()) {
                                if (file.parentFile?.exists() != true) {
                                    file.parentFile?.mkdirs()
                                }
                                // The target file is created up front, so saveAndDigestResponse
                                // has an existing file to delete if reading fails.
                                file.createNewFile()
                            }
                            val digesst = saveAndDigestResponse(response, finRequest, app.ftpkgSha256.orEmpty(), app.name.orEmpty(),
                                appId, appUrl, encryptedSubPackPath, file)
                            // Hex form of the SHA-256 digest. It stays empty only when the digest
                            // is null, and then a null file is passed so that finalizeAppletFile
                            // takes its failure branch.
                            val sha256 = digesst?.let { FileUtils.byteArrayToHexStr(digesst) } ?: ""
                            finalizeAppletFile(if (digesst != null) file else null, app, sha256, app.ftpkgSha256.orEmpty(), appUrl, useFtpkg, apFrameWork, finRequest, false)
                        } else {
                            // Plain zips go under a directory keyed by store, id, type, version
                            // and expected MD5. The file name comes from getArchiveFileName.
                            val oldAppletDir = AppFileUtils.getAppArchivePath(application, finStoreConfig.storeName, appId, appType, appVersion, appMD5)
                            val oldAppletFile = File(oldAppletDir)
                            if (!oldAppletFile.exists()) {
                                try {
                                    oldAppletFile.mkdirs()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            val archiveFilePath = buildArchivePath(oldAppletDir, getArchiveFileName(appId))

                            var inputStream: InputStream? = null
                            var outputStream: FileOutputStream? = null
                            var appletFile: File? = null
                            // Copies the body in 4096-byte chunks. On IOException the partial file
                            // is deleted and appletFile is set to null, which selects the 12024
                            // retry below.
                            try {
                                val body = response.body()!!
                                inputStream = body.byteStream()
                                appletFile = File(archiveFilePath)
                                outputStream = FileOutputStream(appletFile)
                                val bytes = ByteArray(4096)
                                var len: Int = inputStream.read(bytes)
                                while (len >= 0) {
                                    outputStream.write(bytes, 0, len)
                                    len = inputStream.read(bytes)
                                }
                                outputStream.flush()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                logDownloadResponse(false, appId, appUrl, appletFile?.name, e.localizedMessage)
                                appletFile?.delete()
                                appletFile = null
                            } finally {
                                IoUtils.closeQuietly(inputStream, outputStream)
                            }

                            if (appletFile == null) {
                                requestWithFallback(12024,
                                    application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                                    app, appUrl, framework, useFtpkg, finRequest)
                            } else {
                                // The MD5 check runs only when the applet declares fileMd5. With
                                // an empty value, any downloaded file is accepted.
                                val fileMd5 = if (appMD5.isNotEmpty()) FileUtils.getFileMd5(appletFile) else ""
                                if (appMD5.isNotEmpty() && fileMd5 != appMD5) {
                                    logDownloadResponse(false, appId, appUrl, appletFile.name,
                                        application.getLocalResString(R.string.fin_applet_applet_md5_failed))
                                    // An MD5 mismatch retries with 12018 but records no download
                                    // event. Only transport failures and non-200 responses reach
                                    // recordDownloadEvent.
                                    requestWithFallback(12018,
                                        AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_applet_md5_failed)),
                                        app, appUrl, framework, useFtpkg, finRequest)
                                } else {
                                    logDownloadResponse(true, appId, appUrl, appletFile.name, null)
                                    enqueueFileRequest(
                                        finRequest,
                                        appletFile
                                    )
                                }
                            }
                        }
                    } else {
                        // The error response is translated with 12024 and the download-failed text
                        // as the defaults. The code and message actually used come from the
                        // resulting ApiError.
                        val apiError = ApiError.convert(response).translateSpecificError(
                                12024,
                                application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                                application
                        )
                        val errorMsg = AppletTextUtils.nullToEmpty(apiError.getErrorMsg(application))
                        logDownloadResponse(false, appId, appUrl, null, errorMsg)
                        requestWithFallback(apiError.getErrorLocalCode(application), errorMsg, app,  appUrl, framework, useFtpkg,  finRequest)
                        recordDownloadEvent(appId, appVersion, appSequence, appType, inGrayRelease, framework, groupId, appUrl, errorMsg)
                    }
                }
            })
    }


    /**
     * Writes a subpackage body to fileName inside the version/MD5 archive directory and returns
     * that file. It returns null, after deleting the partial file, on IOException.
     */
    private fun saveResponseToFile(response: Response, request: FinRequest<File>, appId: String, appUrl: String, fileName: String, appType: String, appVersion: String, md5Sum: String): File? {
        val oldAppletDir = AppFileUtils.getAppArchivePath(application, finStoreConfig.storeName, appId, appType, appVersion, md5Sum)
        val file = File(oldAppletDir)
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val archiveFilePath = buildArchivePath(oldAppletDir, fileName)
        val output = File(archiveFilePath)
        var outputStream: FileOutputStream? = null
        var input: InputStream? = null
        try {
            val body = response.body()!!
            input = body.byteStream()
            val contentLength = body.contentLength()
            outputStream = FileOutputStream(output)
            var bytePos = 0
            val bytes = ByteArray(4096)
            var len: Int = input.read(bytes)
            var sumlen: Int = bytePos
            // After each chunk the callback gets progress as JSON with totalLen and writtenLen.
            // totalLen is contentLength, which OkHttp reports as -1 when the size is unknown. For
            // example, a 10000-byte body read in full 4096-byte chunks reports 4096, 8192 and then
            // 10000.
            while (len >= 0) {
                outputStream.write(bytes, 0, len)
                sumlen += len
                request.callback?.onProgress(response.code(), JSONObject()
                    .put("totalLen", contentLength.toInt())
                    .put("writtenLen", sumlen)
                    .toString()
                )
                len = input.read(bytes)
            }
            outputStream.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            logDownloadResponse(false, appId, appUrl, output.name, e.localizedMessage)
            output.delete()
            return null
        } finally {
            IoUtils.closeQuietly(input, outputStream)
        }

        return output
    }

    //分析下载保存同时计算digest
    private fun saveAndDigestResponse(
        response: Response,
        request: FinRequest<File>,
        ftpkgSha256: String,
        fileName: String,
        appId: String,
        appUrl: String,
        filePath: String,
        output: File
    ): ByteArray? {
        // A decompressor session is opened on filePath before reading. Every chunk then goes to
        // both SHA-256 and the session, and makeDecompressEnd closes the session once the stream
        // is exhausted.
        val session = AppletCacheManager.getStreamDecompressor().makeDecompressStart(filePath)
        var digest: ByteArray?
        var input: InputStream? = null
        try {
            val sha = MessageDigest.getInstance("SHA-256")
            sha.reset()
            val body = response.body()!!
            input = body.byteStream()
            val contentLength = body.contentLength()
            var bytePos = 0
            val bytes = ByteArray(4096)
            var len: Int = input.read(bytes)
            var sumlen: Int = bytePos
            while (len >= 0) {
                // bytePos stays 0, so each update hashes exactly the len bytes just read.
                sha.update(bytes, bytePos, len)
                AppletCacheManager.getStreamDecompressor().makeDecompressUpdate(session, bytes, len)
                sumlen += len
                request.callback?.onProgress(response.code(), JSONObject()
                    .put("totalLen", contentLength.toInt())
                    .put("writtenLen", sumlen)
                    .toString()
                )
                len = input.read(bytes)
            }
            val result = AppletCacheManager.getStreamDecompressor().makeDecompressEnd(session)
            // Returns the raw 32-byte SHA-256 digest; callers turn it into hex for comparison. On
            // IOException the output file is deleted and null is returned instead.
            digest = sha.digest()
            FLog.d("FinAppDownloader", "file name = $fileName, decompress result = $result, sha256 = ${String(digest)} ftpkg256 =$ftpkgSha256")
        } catch (e: IOException) {
            e.printStackTrace()
            logDownloadResponse(false, appId, appUrl, fileName + AppFileUtils.STREAMPACKAGE_FILE_SUFFIX, e.localizedMessage)
            output.delete()
            digest = null
        } finally {
            IoUtils.closeQuietly(input)
        }

        return digest
    }

    //校验下载好的文件
    private fun finalizeAppletFile(output: File?, app: FinApplet, fileDigest: String, ftpkgSha256: String, appUrl: String, useFtpkg: Boolean, framework: String, finRequest: FinRequest<File>, batch: Boolean) {
        val appId = AppletTextUtils.nullToEmpty(app.id)
        if (output == null) {
            requestWithFallback(
                    12024,
                    application.getLocalResString(R.string.fin_applet_error_code_download_applet_file_failed),
                    app, appUrl, framework, useFtpkg, finRequest)
            return
        }
        // Compared as plain strings, so the hex text from byteArrayToHexStr must equal ftpkgSha256
        // character for character. fileDigest is empty only when output is null, which returned
        // above.
        if (fileDigest.isNotEmpty() && fileDigest != ftpkgSha256) {
            logDownloadResponse(
                    false, appId, appUrl, output.name,
                    AppletTextUtils.orDefault(
                            application.getLocalResString(R.string.fin_applet_applet_md5_failed)))
            requestWithFallback(
                    12018,
                    AppletTextUtils.orDefault(
                            application.getLocalResString(R.string.fin_applet_applet_md5_failed)),
                    app, appUrl, framework, useFtpkg, finRequest)
        } else {
            logDownloadResponse(true, appId, appUrl, output.name, null)
            // Any existing destination is deleted before the rename. The FinRequest is then
            // completed with the destination file, not the temporary one.
            val outputFile = AppFileUtils.getStreamLoadAppletDestFile(application, finStoreConfig.storeName, framework, appId)
            if (outputFile.exists()) {
                outputFile.delete()
            }
            output.renameTo(outputFile)
            enqueueFileRequest(finRequest, outputFile)

        }
    }

    /**
     * Public subpackage entry point. It flattens the applet's nullable fields, using empty strings
     * and sequence -1, before delegating.
     */
    fun downloadPackage(
            skipRecord: Boolean,
            frameworkVersion: String,
            finApplet: FinApplet,
            pack: Package,
            callback: FinCallback<File>
    ) {
        downloadPackageFile(
            skipRecord,
            finApplet,
            AppletTextUtils.nullToEmpty(finApplet.id),
            AppletTextUtils.nullToEmpty(finApplet.version),
            finApplet.sequence.coalesce(-1),
            AppletTextUtils.nullToEmpty(finApplet.appletType),
            AppletTextUtils.nullToEmpty(finApplet.fileMd5),
            finApplet.inGrayRelease,
            frameworkVersion,
            AppletTextUtils.nullToEmpty(finApplet.groupId),
            pack,
            finApplet.extraData,
            callback)
    }

    /**
     * Validates the URL and file name, then picks the local-handler or HTTP path for one
     * subpackage. The URL choice and AppletCacheManager recording mirror downloadAppletPackage.
     */
    private fun downloadPackageFile(
        skipRecord: Boolean,
        app: FinApplet,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appType: String,
        appMD5: String,
        inGrayRelease: Boolean,
        framework: String,
        groupId: String,
        subpackage: Package,
        extraData: Map<String, Any>?,
        callback: FinCallback<File>
    ) {
        //是否是ftpkg压缩包标记
        var useFtpkg: Boolean = false
        val appUrl = if (!TextUtils.isEmpty(subpackage.ftpkgUrl)) {
            val url = subpackage.ftpkgUrl.toString()
            if (!skipRecord) {
                AppletCacheManager.reset()
                AppletCacheManager.setUseFtpkg(appId, true)
            }
            useFtpkg = true
            url
        } else {
            if (!skipRecord) {
                AppletCacheManager.setUseFtpkg(appId, false)
            }
            AppletTextUtils.nullToEmpty(subpackage.fileUrl)
        }
        // A blank subpackage URL fails with 12013 without creating a FinRequest.
        if (appUrl.isBlank()) {
            return callback.onError(
                12013,
                AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_download_url_invalid)))
        }

        val packageName = subpackage.filename
        // filename is preferred. Otherwise name gets ".zip" appended, so a package named "sub1"
        // with no filename becomes "sub1.zip". With neither, the call fails with 12014.
        val fileName = if (packageName.isNullOrBlank()) {
            val name = subpackage.name
            if (name.isNullOrBlank()) {
                return callback.onError(
                    12014,
                    AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_filename_invalid)))
            } else {
                "$name.zip"
            }
        } else {
            "$packageName"
        }

        val archiveDir = AppFileUtils.getAppArchivePath(application, finStoreConfig.storeName, appId, appType, appVersion, appMD5)
        // Rejects names that would resolve outside the archive directory, for example "../x.zip",
        // using the same 12014 error as a missing name.
        if (!isInsideDirectory(archiveDir, fileName)) {
            return callback.onError(
                12014,
                AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_filename_invalid)))
        }

        val sdkKey = finStoreConfig.sdkKey
        val request = Request.Builder()
                .addCommonHeaders(sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .header("organId", groupId)
                .url(appUrl)
                .build()

        val finRequest = FinRequest(appUrl, request, callback)
        finRequestManager.requestWithoutDuplicate(finRequest) {
            // Local-interface applets are fetched by the configured handler, and all others over
            // HTTP. The check happens inside the lambda, so it is evaluated when the manager runs
            // the request.
            if (FinAppInfoTypeChecker.isLocalInterfaceApplet(app)) {
                downloadLocalSubpackage(app, appId, appType, appVersion, appMD5, subpackage, appUrl, fileName, extraData, finRequest, callback)
            } else {
                downloadSubpackage(app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework,
                        groupId, subpackage, appUrl, fileName, useFtpkg, skipRecord, finRequest)
            }
        }
    }

    /**
     * Asks the configured local handler to write the subpackage into archiveFile. The result is
     * checked and reported by LocalSubpackageCallback.
     */
    private fun downloadLocalSubpackage(
            app: FinApplet,
            appId: String,
            appType: String,
            appVersion: String,
            appMD5: String,
            subpackage: Package,
            appUrl: String,
            fileName: String,
            extraData: Map<String, Any>?,
            finRequest: FinRequest<File>,
            callback: FinCallback<File>?
    ) {
        val config = finAppConfig
        val localInterfaceAppletHandler = LocalAppletHandlerLoader.loadHandler(config.localInterfaceAppletHandlerClass)
        // A missing handler fails with 13021. The retry lambda calls this method again with the
        // manager's next FinRequest, so it fails the same way unless the handler becomes loadable.
        if (localInterfaceAppletHandler == null) {
            finRequestManager.onRequestFailure(13021,
                application.getLocalResString(
                    R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                finRequest
            ) { nextFinRequest ->
                downloadLocalSubpackage(app, appId, appType, appVersion, appMD5, subpackage, appUrl, fileName, extraData, nextFinRequest, callback)
            }
            return
        }
        val request = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appId)
        // appType is set on the request only when non-blank, and the request's default is left in
        // place otherwise.
        if (appType.isNotBlank()) {
            request.appType = FinAppletType.parse(appType)
        }
        request.extraData = extraData
        val fetchAppletInfo = toFetchAppletInfo(app)
        // Mirrors Package into FetchPackage field by field. Null page entries become empty
        // strings, while a null pages list stays null.
        val fetchPackage = with (subpackage) {
            FetchPackage(
                fileMd5,
                fileUrl,
                filename,
                ftpkgUrl,
                ftpkgSha256,
                independent,
                name,
                pages?.map { AppletTextUtils.nullToEmpty(it) },
                root
            )
        }

        // This is the same version/MD5 directory that downloadPackageFile validated the file name
        // against, so archiveFile is the path that check approved.
        val archiveFileDir = AppFileUtils.getAppArchivePath(application, finStoreConfig.storeName, appId, appType, appVersion, appMD5)
        val archiveFileMd5 = AppletTextUtils.nullToEmpty(subpackage.fileMd5)

        val appletFile = File(archiveFileDir)
        if (!appletFile.exists()) {
            try {
                appletFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val archiveFilePath = buildArchivePath(archiveFileDir, fileName)
        val archiveFile = File(archiveFilePath)

        FLog.d("FinAppDownloader", "downloadLocalInterfaceSubpackage, $appId, ${subpackage.filename}")
        localInterfaceAppletHandler.downloadApplet(
            application,
            request,
            fetchAppletInfo,
            fetchPackage,
            archiveFile,
            LocalSubpackageCallback(
                archiveFile,
                archiveFileMd5,
                appId,
                subpackage,
                finRequest,
                app,
                appType,
                appVersion,
                appMD5,
                fileName,
                appUrl,
                extraData,
                callback
            )
        )
    }

    /**
     * Performs one HTTP attempt for a subpackage. It is re-entered by fallbackRequestSubpackage,
     * which always returns to this HTTP path, even for applets first sent down the local path.
     */
    private fun downloadSubpackage(
            app: FinApplet,
            appId: String,
            appType: String,
            appSequence: Int,
            appVersion: String,
            appMD5: String,
            inGrayRelease: Boolean,
            framework: String,
            groupId: String,
            subpackage: Package,
            appUrl: String,
            fileName: String,
            useFtpkg: Boolean,
            skipRecord: Boolean,
            finRequest: FinRequest<File>
    ) {

        FLog.d("FinAppDownloader", "downloadSubpackage finRequest : $finRequest")
        logDownloadRequest(appId, appUrl)

        client.newCall(finRequest.request)
            .enqueue(object : Callback {
                // Transport failures retry with 12017 and are recorded as download events for
                // release applets.
                override fun onFailure(call: Call, e: IOException) {
                    val errorMsg = AppletTextUtils.nullToEmpty(e.message)
                    logDownloadResponse(false, appId, appUrl, null, errorMsg)
                    val tip = AppletTextUtils.orDefault(
                            application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed))
                    retrySubpackageRequest(12017, tip,
                            app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId,
                            subpackage, appUrl, fileName, useFtpkg, skipRecord, finRequest)
                    recordDownloadEvent(appId, appVersion, appSequence, appType, inGrayRelease, framework, groupId, appUrl, errorMsg)
                }

                override fun onResponse(call: Call, response: Response) {
                    val statusCode = response.code()
                    FLog.d("FinAppDownloader", "statusCode : $statusCode")

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        //解压并计算digest
                        if (useFtpkg) {
                            // The ftpkg subpackage is streamed to a download file and later
                            // renamed by finalizeSubpackage to its final location.
                            val file = AppFileUtils.getSubpackageDownloadFile(application, finStoreConfig.storeName, framework, appId, subpackage)
                            if (!file.exists()) {
                                if (file.parentFile?.exists() != true) {
                                    file.parentFile?.mkdirs()
                                }
                                file.createNewFile()
                            }
                            // A missing ftpkgSha256 is treated as empty, and the resolved file
                            // name is used for logging.
                            val digesst = saveAndDigestResponse(response, finRequest, subpackage.ftpkgSha256.orEmpty(), fileName,
                                    appId, appUrl, file.absolutePath, file)
                            // An empty hex string pairs with a null file, so finalizeSubpackage
                            // sees the failure case.
                            val sha256 = digesst?.let { FileUtils.byteArrayToHexStr(digesst) } ?: ""
                            finalizeSubpackage(if (digesst != null) file else null, app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId,
                                sha256, subpackage, subpackage.ftpkgSha256 ?: "", appUrl, true, fileName, finRequest, skipRecord)
                        } else {
                            // In the non-ftpkg branch a null fileMd5 is treated as empty. An empty value
                            // disables the check in verifySubpackageFile.
                            val fileMd5 = subpackage.fileMd5.orEmpty()
                            // saveResponseToFile returns the saved zip or null.
                            // verifySubpackageFile then either retries or completes the request
                            // with this file where it lies.
                            val decryptedSubPackPath = saveResponseToFile(response, finRequest, appId, appUrl, fileName, appType, appVersion, appMD5)
                            verifySubpackageFile(decryptedSubPackPath, app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId,
                                subpackage, fileMd5, appUrl, false, fileName, finRequest, skipRecord)
                        }
                    } else {
                        // Non-200 responses use 12017 and the subpackage-failed text as the
                        // translation defaults, then retry with the ApiError's own code and
                        // message.
                        val apiError = ApiError.convert(response).translateSpecificError(
                            12017,
                            AppletTextUtils.orDefault(
                                application.getLocalResString(
                                    R.string.fin_applet_error_code_download_applet_subpackage_failed)),
                            application
                        )
                        val errorMsg = AppletTextUtils.nullToEmpty(apiError.getErrorMsg(application))
                        logDownloadResponse(false, appId, appUrl, null, errorMsg)
                        retrySubpackageRequest(
                                apiError.getErrorLocalCode(application), errorMsg,
                                app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subpackage,
                                appUrl, fileName, useFtpkg, skipRecord, finRequest)
                        recordDownloadEvent(appId, appVersion, appSequence, appType, inGrayRelease, framework, groupId, appUrl, errorMsg)
                    }
                }
            })
    }

    //分包校验下载好的文件
    private fun verifySubpackageFile(decryptedSubPackPath: File?, app: FinApplet, appId: String, appType: String, appSequence: Int, appVersion: String, appMD5: String, inGrayRelease: Boolean,
                                     framework: String, groupId: String, subPackage: Package, fileDigest: String, appUrl: String, useFtpkg: Boolean, fileName: String,
                                     finRequest: FinRequest<File>, skipRecord: Boolean) {
        // A null file means the write failed and retries with 12017. A present file whose MD5
        // differs from fileDigest retries with 12019.
        if (decryptedSubPackPath == null) {
            val tip = AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed))
            retrySubpackageRequest(12017, tip,
                    app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subPackage, appUrl,
                    fileName, useFtpkg, skipRecord, finRequest)
            return
        }
        if (fileDigest.isNotEmpty() && FileUtils.getFileMd5(decryptedSubPackPath) != fileDigest) {
            logDownloadResponse(false, appId, appUrl, decryptedSubPackPath.name,
                AppletTextUtils.orDefault(
                    application.getLocalResString(
                        R.string.fin_applet_error_code_applet_subpackage_check_md5_failed)))
            val tip = AppletTextUtils.orDefault(
                    application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed))
            retrySubpackageRequest(12019, tip,
                    app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subPackage, appUrl,
                    fileName, useFtpkg, skipRecord, finRequest)
        } else {
            logDownloadResponse(true, appId, appUrl, decryptedSubPackPath.name, null)
            // Unlike finalizeSubpackage, the verified zip is not moved; the file saved by
            // saveResponseToFile is the result.
            enqueueFileDownload(
                finRequest,
                decryptedSubPackPath
            )
        }
    }


    //分包校验下载好的文件
    private fun finalizeSubpackage(decryptedSubPackPath: File?, app: FinApplet, appId: String, appType: String, appSequence: Int, appVersion: String, appMD5: String, inGrayRelease: Boolean,
                                   framework: String, groupId: String, fileDigest: String, subPackage: Package, ftpkgSha256: String, appUrl: String, useFtpkg: Boolean, fileName: String,
                                   finRequest: FinRequest<File>, skipRecord: Boolean) {
        // A null file retries with 12017. A present file whose SHA-256 hex differs from
        // ftpkgSha256 retries with 12019.
        if (decryptedSubPackPath == null) {
            val tip = AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_error_code_download_applet_subpackage_failed))
            retrySubpackageRequest(12017, tip,
                    app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subPackage, appUrl,
                    fileName, useFtpkg, skipRecord, finRequest)
            return
        }
        if (fileDigest.isNotEmpty() && fileDigest != ftpkgSha256) {
            logDownloadResponse(false, appId, appUrl, decryptedSubPackPath.name,
                    AppletTextUtils.orDefault(
                            application.getLocalResString(
                                    R.string.fin_applet_error_code_applet_subpackage_check_md5_failed)))
            val tip = AppletTextUtils.orDefault(
                    application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed))
            retrySubpackageRequest(12019, tip,
                    app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subPackage, appUrl,
                    fileName, useFtpkg, skipRecord, finRequest)
        } else {
            logDownloadResponse(true, appId, appUrl, decryptedSubPackPath.name, null)
            // skipRecord selects a cache location instead of the normal subpackage location.
            // Either way, an existing file is replaced by renaming the downloaded file over it.
            val outputFile = if (skipRecord) {
                AppFileUtils.getSubpackageCacheFile(application, finStoreConfig.storeName, framework, appId, subPackage.name)
            } else {
                AppFileUtils.getSubpackageFile(application, finStoreConfig.storeName, framework, appId, subPackage.name)
            }
            if (outputFile.exists()) {
                outputFile.delete()
            }
            decryptedSubPackPath.renameTo(outputFile)
            // Success is reported to the request manager before the unzipped info below is
            // written.
            enqueueFileDownload(
                    finRequest,
                    outputFile
            )

            // Records the subpackage as unzipped, with its name, MD5 and SHA-256, under the
            // applet's own finStoreName and frameworkVersion.
            val streamLoadUnzippedInfo = FinAppStreamLoadUnzippedInfo(
                app.id,
                AppletTextUtils.nullToEmpty(subPackage.name),
                app.appletType,
                app.version,
                AppletTextUtils.nullToEmpty(subPackage.fileMd5),
                AppletTextUtils.nullToEmpty(subPackage.ftpkgSha256),
                true
            )

            AppFileUtils.saveStreamLoadUnzippedInfo(application, app.finStoreName, app.frameworkVersion,
                app.id, AppletTextUtils.nullToEmpty(subPackage.name), streamLoadUnzippedInfo)
        }
    }

    /**
     * 主包下载失败，交给下一个请求重新下载
     */
    private fun requestWithFallback(code: Int, msg: String, app: FinApplet, appUrl: String, framework: String, useFtpkg: Boolean, finRequest: FinRequest<File>) {
        // The fallback repeats the same main-package download with the same URL, framework and
        // ftpkg flag, but for the FinRequest the manager passes on.
        finRequestManager.onRequestFailure(
            code,
            msg,
            finRequest,
            fallbackRequestMainPackage(app, appUrl, framework, useFtpkg)
        )
    }

    /**
     * 分包下载失败，交给下一个请求重新下载
     */
    private fun retrySubpackageRequest(code: Int, msg: String, app: FinApplet, appId: String, appType: String, appSequence: Int, appVersion: String,
                                       appMD5: String, inGrayRelease: Boolean, framework: String, groupId: String, subpackage: Package,
                                       appUrl: String, fileName: String, useFtpkg: Boolean, skipRecord: Boolean, finRequest: FinRequest<File>) {
        // The fallback repeats an HTTP subpackage download with every original argument, including
        // skipRecord, so the retried file lands in the same location as the first attempt.
        finRequestManager.onRequestFailure(
            code,
            msg,
            finRequest,
            fallbackRequestSubpackage(app, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subpackage, appUrl,
                    fileName, useFtpkg, skipRecord)
        )
    }

    /**
     * Only applets of type "release" produce failure events. Each event carries the API server,
     * the URL, the error text and the current time in milliseconds.
     */
    private fun recordDownloadEvent(appId: String, appVersion: String, appSequence: Int, appType: String, inGrayRelease: Boolean, framework: String, groupId: String, appUrl: String, error: String) {
        if (appType != "release") {
            return
        }
        eventRecorder.recordDownloadFailure(appId, appVersion, appSequence, inGrayRelease, framework, groupId, finStoreConfig.apiServer, appUrl, error, System.currentTimeMillis())
    }

    /**
     * Returns false when no usable cached applet exists, since then there is nothing to update. It
     * returns true when no unzipped info is found, or when its version, type or MD5 differs from
     * the cache. For example, a cached version 1.2.0 with unzipped info at 1.1.0 gives true.
     */
    fun needsUpdate(finAppInfo: FinAppInfo): Boolean {
        val appId = finAppInfo.appId
        val cachedApp = findLocalApplet(appId, finAppInfo.appType)
        if (cachedApp != null) {
            val info = AppFileUtils.getUnzippedInfo(
                application,
                AppletTextUtils.nullToEmpty(cachedApp.finStoreName),
                AppletTextUtils.nullToEmpty(cachedApp.frameworkVersion),
                appId
            )
            return info?.run {
                appVersion != cachedApp.version
                        || appType != cachedApp.appletType
                        || appMd5 != cachedApp.fileMd5
            } ?: true
        }
        return false
    }

    /**
     * Deletes whatever findOldArchiveFiles returns, which covers every archive except the current
     * version's main package and listed subpackages.
     */
    fun deleteOldArchives(applet: FinApplet?) {
        deleteFiles(findOldArchiveFiles(applet))
    }

    /**
     * Captures the arguments of a main-package attempt in a lambda that runs downloadApplet again
     * for the FinRequest the manager supplies.
     */
    private fun fallbackRequestMainPackage(localInterfaceAppletModel: FinApplet, appUrl: String, framework: String, useFtpkg: Boolean) = { nextFinRequest: FinRequest<File> ->
        downloadApplet(localInterfaceAppletModel, appUrl, framework, useFtpkg, nextFinRequest)
    }

    /**
     * Captures the arguments of a subpackage attempt in a lambda that re-runs downloadSubpackage,
     * so every retry goes over HTTP.
     */
    private fun fallbackRequestSubpackage(
            localInterfaceAppletModel: FinApplet,
            appId: String,
            appType: String,
            appSequence: Int,
            appVersion: String,
            appMD5: String,
            inGrayRelease: Boolean,
            framework: String,
            groupId: String,
            subpackage: Package,
            appUrl: String,
            fileName: String,
            useFtpkg: Boolean,
            skipRecord: Boolean) = { nextFinRequest: FinRequest<File> ->
        downloadSubpackage(localInterfaceAppletModel, appId, appType, appSequence, appVersion, appMD5, inGrayRelease, framework, groupId, subpackage,
                appUrl, fileName, useFtpkg, skipRecord, nextFinRequest)
    }

    /**
     * Converts the FinAppInfo to a FinApplet and downloads one package. skipRecord is false and a
     * null framework version is treated as empty.
     */
    fun downloadFinAppInfo(finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        val appInfo = finAppInfo.toFinApplet()
        return downloadPackage(false, finAppInfo.frameworkVersion.orEmpty(), appInfo, pack, callback)
    }

    /**
     * Receives the local handler's result for one subpackage. It keeps every argument of
     * downloadLocalSubpackage so that a failure can repeat the same call for the manager's next
     * FinRequest.
     */
    inner class LocalSubpackageCallback(
        private val appletFile: File,
        private val appletMd5: String,
        private val appId: String,
        private val pkg: Package,
        private val finRequest: FinRequest<File>,
        private val app: FinApplet,
        private val appType: String,
        private val appVersion: String,
        private val appMD5: String,
        private val fileName: String,
        private val appUrl: String,
        private val extraData: Map<String, Any>?,
        private val callback: FinCallback<File>?
    ) : FinCallback<String> {

        /**
         * Success needs the file to exist (otherwise 10010) and, when an MD5 is declared, to match
         * it (otherwise 12019). Only then is t stored as the package password and the request
         * completed.
         */
        override fun onSuccess(t: String?) {
            val code: Int
            val msg: String
            if (!appletFile.exists()) {
                code = 10010
                msg = application.getLocalResString(R.string.fat_file_not_exist)
            } else if (appletMd5.isNotEmpty() && FileUtils.getFileMd5(appletFile) != appletMd5) {
                code = 12019
                msg = AppletTextUtils.orDefault(application.getLocalResString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed))
            } else {
                FLog.d("FinAppDownloader", "downloadLocalInterfaceSubpackage success, $appId, ${pkg.filename}")
                pkg.password = t
                finRequestManager.onRequestSuccess(finRequest, appletFile)
                return
            }
            finRequestManager.onRequestFailure(code, msg, finRequest) { nextFinRequest ->
                downloadLocalSubpackage(app, appId, appType, appVersion, appMD5, pkg, appUrl, fileName, extraData,
                        nextFinRequest, callback)
            }
        }

        /**
         * The handler's own error code is passed through unchanged, a null message becomes empty,
         * and the same local download is retried.
         */
        override fun onError(code: Int, msg: String?) {
            FLog.e("FinAppDownloader", "downloadLocalInterfaceSubpackage error, $appId, ${pkg.filename},$msg")
            finRequestManager.onRequestFailure(code, AppletTextUtils.nullToEmpty(msg), finRequest) { nextFinRequest ->
                downloadLocalSubpackage(app, appId, appType, appVersion, appMD5, pkg, appUrl, fileName, extraData,
                        nextFinRequest, callback)
            }
        }

        /**
         * Progress goes to the callback given at construction, which downloadPackageFile also used
         * to build finRequest.
         */
        override fun onProgress(statusCode: Int, progress: String?) {
            callback?.onProgress(statusCode, progress)
        }
    }

    companion object
}
