/*
 * Decides whether a store's framework must change and installs it. downloadFramework moves to a
 * worker thread, takes a process-wide lock and calls installFramework. That method reuses the
 * installed copy when it matches; otherwise it asks the store for the framework info, downloads
 * the archive, checks its MD5 and hands it to unzipFramework. unzipFramework replaces the version
 * directory, then writes the compiled tag and the info file that later lookups read. Progress
 * events go to the optional event callback through sendEvent.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.UnzipUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Fetches, keeps and installs a store's base library (framework): archives under
 * `framework/archives/<version>_<sequence>/framework.zip`, installed copies under
 * `<version>/framework` with a compiled tag, and the installed info in framework/framework.json.
 */
class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val eventCallback: AppletEventCallback? = null
) {

    /** Told once when a framework archive has been installed, or that it could not be. */
    interface FrameworkUnzipCallback {
        fun onSuccess()

        fun onFailure()
    }

    /**
     * Created on the first download, then reused by every later download of this manager.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Example: version "1.2.0" and sequence 3 give "1.2.0_3", the archive directory name for that
     * release.
     */
    fun getFrameworkDirName(version: String, sequence: Int): String = "${version}_$sequence"

    fun getFrameworkPath(archivesPath: String, dirName: String): String = FileUtils.combinePath(archivesPath, dirName)

    /** The framework info last installed for [applet]'s store, or null when none is. */
    fun getFrameworkInfo(applet: FinApplet): FrameworkInfo? =
        readInfo(AppFileUtils.getFrameworkInfoFile(application, MD5Utils.md5(applet.apiUrl.orEmpty())))

    /**
     * A missing file, a directory, or text Gson cannot read as FrameworkInfo all give null instead
     * of an exception.
     */
    private fun readInfo(file: File?): FrameworkInfo? {
        if (file == null || !file.isFile) return null
        return try {
            gSon.fromJson(file.readText(), FrameworkInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tells [onResult] whether the framework [version] with these digests must be installed: true
     * when none is installed, another version or digest is, or its compiled tag is missing.
     */
    fun checkFrameworkUpdate(
        finStoreConfig: FinStoreConfig,
        version: String,
        downMd5: String?,
        ftpkgSha256: String?,
        isFtpkg: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        // Reads the info file by storeName, and onResult is called synchronously on the caller's
        // thread.
        val installed = readInfo(AppFileUtils.getFrameworkInfoFile(application, finStoreConfig.storeName))
        // Example: installed "1.2.0" is asked for "1.2.0" with isFtpkg false and a downMd5 that
        // differs only in letter case. The comparison ignores case, so the result is false unless
        // the installed copy is missing. A null info or a version mismatch short-circuits to true,
        // and ftpkgSha256 is compared exactly.
        val needUpdate = installed == null ||
                installed.version != version ||
                (if (isFtpkg) installed.ftpkgSha256 != ftpkgSha256 else !installed.downMd5.equals(downMd5, true)) ||
                !AppFileUtils.isFrameworkExists(application, finStoreConfig.storeName, version)
        onResult(needUpdate)
    }

    /**
     * Installs the archived framework.zip of [frameworkInfo] (see [getFrameworkPath]) and records
     * it as the store's framework.
     */
    fun unzipFramework(finStoreConfig: FinStoreConfig, frameworkInfo: FrameworkInfo, callback: FrameworkUnzipCallback) {
        val storeName = finStoreConfig.storeName
        val archiveDir = getFrameworkPath(
            AppFileUtils.getFrameworkArchivesPath(application, storeName),
            getFrameworkDirName(frameworkInfo.version, frameworkInfo.sequence)
        )
        val versionDir = AppFileUtils.getFrameworkVersionDir(application, storeName, frameworkInfo.version)
        // The version directory is cleared first so the new install never merges with old files.
        // While the unzip runs, that version is therefore absent.
        FileUtils.delete(versionDir.absolutePath)
        UnzipUtils.unzip(File(archiveDir, FRAMEWORK_ZIP).absolutePath, versionDir.absolutePath, "framework", callback = object : UnzipListener {
            override fun onSuccess() {
                // The tag is written before the info file. If writing the info file throws, the
                // copy stays tagged but not recorded, and onFailure is called.
                try {
                    File(versionDir, AppFileUtils.getCompiledTagName()).createNewFile()
                    File(AppFileUtils.getFrameworkInfoPath(application, storeName)).writeText(gSon.toJson(frameworkInfo))
                    callback.onSuccess()
                } catch (e: Exception) {
                    FLog.e(TAG, "unzipFramework", e)
                    callback.onFailure()
                }
            }

            override fun onFailure(info: String) {
                FLog.e(TAG, "unzipFramework $info")
                // A failed unzip removes the partial copy and leaves the info file as it was.
                FileUtils.delete(versionDir.absolutePath)
                callback.onFailure()
            }
        })
    }

    /**
     * Makes sure the framework [applet] needs is installed and hands its info to [onSuccess]: the
     * installed one when it is that version, else the store's, whose archive is downloaded, checked
     * and installed unless that version already is. Each step's start and end go to the event
     * callback, advancing the load state when [notifyState]. Runs on a worker thread, which the
     * callbacks come from; [onFailure] gets a message and a code.
     */
    fun downloadFramework(
        applet: FinApplet,
        finStoreConfig: FinStoreConfig,
        notifyState: Boolean,
        extraData: Map<String, Any>?,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String, Int) -> Unit
    ) {
        // Returns at once, and both callbacks run on this new thread, not the caller's.
        thread(name = TAG) {
            try {
                // One install at a time: a call waiting here then finds the framework installed.
                val info = synchronized(INSTALL_LOCK) {
                    installFramework(applet.frameworkVersion.orEmpty(), finStoreConfig, notifyState)
                }
                // A null from installFramework means the store returned no framework info for the
                // requested version.
                if (info == null) onFailure("no framework ${applet.frameworkVersion.orEmpty()} on ${finStoreConfig.apiServer}", ERROR_FRAMEWORK)
                else onSuccess(info)
            } catch (e: Exception) {
                // Any exception, whether from the network, the digest check or the install,
                // becomes onFailure with its message and the same error code.
                FLog.e(TAG, "downloadFramework ${applet.id} (extra data: ${extraData != null})", e)
                onFailure(e.message ?: e.toString(), ERROR_FRAMEWORK)
            }
        }
    }

    /** [downloadFramework] with no extra data. */
    fun getFrameworkInfo(
        applet: FinApplet, finStoreConfig: FinStoreConfig, notifyState: Boolean,
        onSuccess: (FrameworkInfo) -> Unit, onFailure: (String, Int) -> Unit
    ) = downloadFramework(applet, finStoreConfig, notifyState, null, onSuccess, onFailure)

    /** [downloadFramework], as the download state runs it beside the package download. */
    fun fetchFramework(
        applet: FinApplet, finStoreConfig: FinStoreConfig, notifyState: Boolean, extraData: Map<String, Any>?,
        onSuccess: (FrameworkInfo) -> Unit, onFailure: (String, Int) -> Unit
    ) = downloadFramework(applet, finStoreConfig, notifyState, extraData, onSuccess, onFailure)

    /** [downloadFramework], as the update check runs it before loading the applet's new package. */
    fun loadApplet(
        applet: FinApplet, finStoreConfig: FinStoreConfig, notifyState: Boolean, extraData: Map<String, Any>?,
        onSuccess: (FrameworkInfo) -> Unit, onFailure: (String, Int) -> Unit
    ) = downloadFramework(applet, finStoreConfig, notifyState, extraData, onSuccess, onFailure)

    /** Blocking: the installed framework info, or null when the store has none for [version]. */
    private fun installFramework(version: String, finStoreConfig: FinStoreConfig, notifyState: Boolean): FrameworkInfo? {
        val storeName = finStoreConfig.storeName
        val installed = readInfo(AppFileUtils.getFrameworkInfoFile(application, storeName))
        // Fast path: when the info file names the same version and isFrameworkExists confirms the
        // copy, there is no network call and no event.
        if (installed != null && installed.version == version && AppFileUtils.isFrameworkExists(application, storeName, version)) {
            return installed
        }
        sendEvent("get_framework_info_start", notifyState)
        // A null answer from the store ends the install with null, which downloadFramework reports
        // as a failure. The done event is then never sent.
        val info = CryptoRequestFactory.getApi().getLatestFrameworkInfo(finStoreConfig, version, SDK_VERSION) ?: return null
        sendEvent("get_framework_info_done", notifyState)
        // The store may answer with a version already on disk; it is returned without a download
        // and without rewriting the info file.
        if (AppFileUtils.isFrameworkExists(application, storeName, info.version)) {
            return info
        }
        sendEvent("download_framework_start", notifyState)
        val archiveDir = File(getFrameworkPath(
            AppFileUtils.getFrameworkArchivesPath(application, storeName),
            getFrameworkDirName(info.version, info.sequence)
        ))
        // Archives are kept per version and sequence, so a new sequence of the same version is
        // downloaded beside the old one.
        archiveDir.mkdirs()
        val zip = File(archiveDir, FRAMEWORK_ZIP)
        // A downUrl such as "/fw/1.zip" does not start with "http", so it is joined onto apiServer
        // with combinePath. A value starting with "http", including https, is used as is, and a
        // null downUrl becomes empty and is joined too.
        val url = info.downUrl.orEmpty().let { if (it.startsWith("http")) it else FileUtils.combinePath(finStoreConfig.apiServer, it) }
        // use closes the response and its body even when the copy throws.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            // A non-2xx status or a missing body throws, which downloadFramework turns into
            // onFailure carrying this message.
            if (!response.isSuccessful || body == null) {
                throw IOException("framework download failed: HTTP ${response.code()}")
            }
            // Streams the body straight to framework.zip, overwriting any earlier file there.
            zip.outputStream().use { body.byteStream().copyTo(it) }
        }
        // The check is skipped when the store sends no downMd5 and ignores letter case. A mismatch
        // deletes the whole archive directory before throwing.
        if (!info.downMd5.isNullOrEmpty() && !info.downMd5.equals(FileUtils.getFileMd5(zip), true)) {
            FileUtils.delete(archiveDir.absolutePath)
            throw IOException("framework archive digest mismatch")
        }
        // The archive size is attached as packageSize to both done events.
        sendEvent("download_framework_done", notifyState, zip.length())
        sendEvent("unzip_framework_start", notifyState)
        // Set only from the unzip callback. Unless that callback has reported success by the time
        // unzipFramework returns, the install throws.
        var installedOk = false
        unzipFramework(finStoreConfig, info, object : FrameworkUnzipCallback {
            override fun onSuccess() {
                installedOk = true
            }

            override fun onFailure() {
                installedOk = false
            }
        })
        if (!installedOk) throw IOException("framework install failed")
        sendEvent("unzip_framework_done", notifyState, zip.length())
        return info
    }

    /**
     * Nothing is sent when no event callback was given. packageSize travels as a one-entry map,
     * otherwise the extra data is null.
     */
    private fun sendEvent(name: String, notifyState: Boolean, packageSize: Long? = null) {
        eventCallback?.sendEvent(name, notifyState, packageSize?.let { mapOf("packageSize" to it) })
    }

    companion object {
        private const val TAG = "FrameworkManager"
        private const val FRAMEWORK_ZIP = "framework.zip"
        /** Held while a framework is looked up and installed, by every manager in the process. */
        private val INSTALL_LOCK = Any()
        private const val ERROR_FRAMEWORK = 13013
        /** The runtime version sent to the store, as in the gray-release fields. */
        private const val SDK_VERSION = "2.43.9"
    }
}
