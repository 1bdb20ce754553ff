/*
 * Implements one applet store bound to a single server configuration. It checks and fetches
 * applets for launch, installs offline framework and applet packages from local zip files, and
 * compares stored applet records with server versions so that only changed applets are downloaded.
 * Network paths build one batch gray-version request for a set of applet ids. They send it
 * encrypted or signed in plain form, depending on finStoreConfig.encryptServerData, and hand the
 * answer to a callback object built around this store. Offline loading needs loadOfflineLibrary to
 * finish before loadOfflineApplet runs, because the framework version recorded in
 * offlineFrameworkVersion is what preloadApplet receives. Every stored applet is read and written
 * through the applet DAO returned by getStorage.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.gray.version.GrayVersionManager
import com.syvonix.lib.applet.core.report.PrivateReporter
import com.syvonix.lib.applet.sdkkey.SdkKeyVerifier
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.replaceParams
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.appinfo.AppletInfoLoader
import com.syvonix.lib.applet.appinfo.AppletDownloader
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.SdkManagers
import com.syvonix.lib.applet.utils.SharedPrefDelegate
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Apart from the helpers below, the only mutable state is offlineFrameworkVersion and the
 * persisted update timestamp. Most helpers are lazy and built on first use, but init forces
 * licenseConfigManager and privateReporter to be built at construction.
 */
internal class StoreImpl(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig,
        finStores: StoreCollection
) : AppletStore {

    override val licenseConfigManager by lazy { LicenseConfigManager(application, finStoreConfig) }

    override val finAppInfoManager by lazy {
        AppletInfoLoader(
                application,
                finAppConfig,
                finStoreConfig
        )
    }

    val finAppDownloader by lazy {
        AppletDownloader(
            application,
            finAppConfig,
            finStoreConfig
        )
    }

    val frameworkManager by lazy {
        FrameworkManager(
            application,
            finAppConfig
        )
    }
    /**
     * Persisted through SharedPrefDelegate under a key prefixed with this store's apiServer, so
     * stores for different servers keep separate timestamps. The default 0 means no check is
     * recorded, and then intervalCheckForUpdates skips its 24-hour throttle.
     */
    var lastIntervalCheckForUpdatesTime: Long by SharedPrefDelegate(application, "${finStoreConfig.apiServer}_lastIntervalCheckForUpdatesTime", 0L)

    override fun getFinStoreConfig(): FinStoreConfig {
        return finStoreConfig
    }

    override fun getFinAppConfig(): FinAppConfig {
        return finAppConfig
    }

    val privateReporter by lazy {
        PrivateReporter(application, finAppConfig, this)
    }

    /**
     * Read once per store, on first use, and sent as deviceInfo with every batch version request
     * in this class.
     */
    private val deviceId: String by lazy { DeviceIdProvider(application).getDeviceId() }

    /**
     * Runs after the property initializers above, in declaration order. The lazy delegates for
     * licenseConfigManager and privateReporter must already exist when this block reads them, so
     * it cannot move above those declarations.
     */
    init {
        // Reading these lazies builds both helpers during construction, so the config update and
        // the reporter start run once per StoreImpl. privateReporter receives this store before
        // the constructor has returned.
        licenseConfigManager.updateConfig()
        privateReporter.start()
    }


    /**
     * On WiFi only, and at most once per 24 hours when a previous time is stored, sends one batch
     * version request for applets used with this server. The answer goes to an
     * IntervalUpdateCallback. Failures are only logged.
     */
    override fun intervalCheckForUpdates() {
        if (!NetworkUtils.isWifiConnected(application)) {
            FLog.d(TAG, "intervalCheckForUpdates current network is not WiFi")
            return
        }

        // 86,400,000 ms is 24 hours. With a last check at 10:00, a call at 18:00 sees 28,800,000
        // ms elapsed and returns early, while a call at 10:00 the next day continues.
        if (lastIntervalCheckForUpdatesTime > 0) {
            val intervalCheckForUpdates = System.currentTimeMillis() - lastIntervalCheckForUpdatesTime

            if (intervalCheckForUpdates < 86400000) {
                FLog.d(TAG, "intervalCheckForUpdates : $intervalCheckForUpdates")
                return
            }
        }

        val apiServer = finStoreConfig.apiServer
        // Only applets whose apiUrl equals this store's server are checked, capped at
        // appletIntervalUpdateLimit entries in list order. A limit of 0 leaves the list empty and
        // stops at the check below, and a negative limit makes take throw.
        val usedApplets = FinAppClient.appletApiManager.usedApplets.filter { finApplet ->
            finApplet.apiUrl == apiServer
        }.take(finAppConfig.appletIntervalUpdateLimit)
        if (usedApplets.isNullOrEmpty()) {
            FLog.d(TAG, "intervalCheckForUpdates usedApplets is empty")
            return
        }

        // Shared by the encrypted and plain request branches below, so both end in the same result
        // handler.
        val frameworkUpdates = IntervalUpdateCallback(this, apiServer)

        // An offline store sends no request at all and leaves here.
        if (finStoreConfig.isOffline) {
            //离线
            return
        } else {
            //在线
            if (finStoreConfig.encryptServerData) {
                //加密
                val expectedUuid = UUID.randomUUID().toString()
                // A fresh random uuid per request lets the response be matched to it: onResponse
                // accepts the decrypted payload only when that payload carries the same uuid.
                val finAppletApi = CryptoRequestFactory.getEncryptedApi()
                val rtmInfo = gSon.toJson(finStoreConfig)
                val deviceInfo = deviceId
                val grayAppletVersionBatchReqListItems = usedApplets.map { finApplet ->
                    GrayAppletVersionBatchReqListItem(finApplet.id,
                        GrayVersionManager.getGrayConfigs(finApplet.id))
                }

                // The uuid is assigned before generateSignV2 runs, so the request is complete when
                // it is signed. The plain branch below signs with generateSign and sets no uuid.
                val request = GrayAppletVersionBatchReq(grayAppletVersionBatchReqListItems, Exp()).also {
                    it.uuid = expectedUuid
                    it.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                finAppletApi.getGrayAppletVersionBatchEncrypted(rtmInfo, deviceInfo, request).enqueue(object : ApiCallback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {

                    override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FLog.e(TAG, t.localizedMessage)
                    }

                    override fun onResponse(call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, response: ApiResponseWrapper<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>) {
                        if (response.isSuccessful()) {
                            // Decrypts with the same sdkSecret used for signing. A null data field
                            // leaves data null, and null never equals the non-null expectedUuid,
                            // so data is non-null wherever the uuid check passes.
                            val data = (response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>).data?.decryptInfo(
                                finStoreConfig.sdkSecret, GrayAppletVersionBatchResp::class.java)
                            if (data?.uuid == expectedUuid) {
                                frameworkUpdates.onResult(data!!.data)
                            } else {
                                FLog.e(TAG, "intervalCheckForUpdates，uuid校验失败")
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            // In this periodic check an error reaches only the log and no caller
                            // is told. The message falls back to bodyError when errorMsg is null
                            // or blank.
                            val mpsError = ApiError.convert(response)
                            val errMsg = mpsError.errorMsg
                            val msg = if (errMsg.isNullOrBlank()) mpsError.bodyError else errMsg
                            FLog.e(TAG, Throwable(msg).localizedMessage)
                        }
                    }
                })

            } else {
                //非加密

                val finAppletApi = CryptoRequestFactory.getApi()
                val rtmInfo = gSon.toJson(finStoreConfig)
                val deviceInfo = deviceId
                val grayAppletVersionBatchReqListItems = usedApplets.map { finApplet ->
                    GrayAppletVersionBatchReqListItem(finApplet.id,
                        GrayVersionManager.getGrayConfigs(finApplet.id))
                }
                val request = GrayAppletVersionBatchReq(grayAppletVersionBatchReqListItems, Exp()).also {
                    it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
                // GrayUpdateCallback wraps the same IntervalUpdateCallback as the encrypted
                // branch, so both request forms feed frameworkUpdates.
                finAppletApi.getGrayAppletVersionBatch(rtmInfo, deviceInfo, request).enqueue(GrayUpdateCallback(frameworkUpdates))

            }
        }

    }

    fun getApplication(): Application {
        return application
    }

    /**
     * Obtained from DomainCrtStoreManager.getInstance on each call with this store's Application.
     * Every applet DAO read and write in this class goes through it.
     */
    fun getStorage(): DomainCrtStoreManager {
        return DomainCrtStoreManager.getInstance(application, false)
    }

    /**
     * Calls onCheckFinished exactly once and synchronously. It passes false after reporting a
     * failure through handleLoadFailure, and true when the offline bundle verifies and id is not
     * blank.
     */
    override fun checkAppletLaunch(
        context: Context,
        appletId: String,
        id: String,
        apiVersion: Int,
        appType: String,
        loadingStyle: Int,
        onCheckFinished: (Boolean) -> Unit
    ) {
        // Key verification comes before the id check, so an unverified setup reports code 10000
        // even when id is also blank.
        if (!SdkKeyVerifier.verifyOfflineBundle(context, finStoreConfig, finAppConfig.initConfigVerifyHandler, finAppConfig.finkey)) {
            handleLoadFailure(context, appletId, apiVersion.orDefault(-1), appType, 10000, R.string.fin_applet_sdk_init_fail)
            onCheckFinished(false)
            return
        }
        // A blank id fails with code 11000. This includes the empty string that fetchApplet passes
        // for a null id.
        if (id.isBlank()) {
            handleLoadFailure(context, appletId, apiVersion.orDefault(-1), appType, 11000, loadingStyle)
            onCheckFinished(false)
            return
        }
        onCheckFinished(true)
    }

    override fun fetchApplet(
        context: Context,
        appletId: String,
        id: String?,
        sequence: Int,
        appType: String,
        desResId: Int,
        onFetched: (FinApplet) -> Unit
    ) {
        // The fetch runs inside the check's callback, which is invoked synchronously. A failed
        // check therefore ends the fetch without any request, and onFetched is never called.
        checkAppletLaunch(context, appletId, id.orEmpty(), sequence, appType, desResId) { passed ->
            if (!passed) {
                return@checkAppletLaunch
            }
            // The callers pass -1 for "no sequence".
            val requestedSequence = sequence.takeIf { it != -1 }
            val onError: (ApiError) -> Unit = { error ->
                handleFetchFailure(context, appletId, sequence, appType, error)
            }
            // When the given id is the applet id itself, the fetch goes by version against the
            // stored record and current gray configs. Any other id is resolved through
            // fetchAppletInfo. A null id cannot reach this point, because the launch check rejects
            // it.
            if (id == appletId) {
                // The stored record is the fallback the server's "unchanged" answer (no data) refers to.
                finAppInfoManager.fetchAppletByVersion(
                    false, appletId, appType, requestedSequence,
                    getStorage().getAppletDao().getApplet(appletId, FinAppletType.parse(appType)),
                    GrayVersionManager.getGrayConfigs(appletId), null, null, onFetched, onError
                )
            } else {
                finAppInfoManager.fetchAppletInfo(id.orEmpty(), requestedSequence, appType, "", null, onFetched, onError)
            }
        }
    }

    /** The base library version of the last offline package [loadOfflineLibrary] loaded. */
    @Volatile
    private var offlineFrameworkVersion = ""

    /**
     * Calls onLoaded after both success and failure. Only success updates offlineFrameworkVersion,
     * so after a failure it keeps its previous value, which is empty if nothing was loaded before.
     */
    override fun loadOfflineLibrary(context: Context, apiServer: String, path: String, onLoaded: () -> Unit) {
        preloadFramework(context, apiServer, path, object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String?) {
                offlineFrameworkVersion = result.orEmpty()
                onLoaded()
            }

            override fun onError(code: Int, error: String?) {
                FLog.e(TAG, "loadOfflineLibrary $path failed: $code $error")
                onLoaded()
            }
        })
    }

    /**
     * Uses the framework version recorded by the last successful loadOfflineLibrary, so it belongs
     * after that call's onLoaded. A null or blank path returns without any callback or log.
     */
    override fun loadOfflineApplet(context: Context, appId: String, path: String?) {
        if (path.isNullOrBlank()) {
            return
        }
        // Only errors are handled here, by logging; success needs nothing further from this
        // method.
        preloadApplet(context, appId, offlineFrameworkVersion, path, object : FinSimpleCallback<String>() {
            override fun onError(code: Int, error: String?) {
                FLog.e(TAG, "loadOfflineApplet $appId from $path failed: $code $error")
            }
        })
    }

    /**
     * Every record is saved to the applet DAO. Only release applets also go through
     * getDomainCrtSaver, together with finAppConfig.userId.
     */
    fun saveAppletRecord(finApplet: FinApplet) {
        getStorage().getAppletDao().saveApplet(finApplet)

        if (finApplet.appletType == "release") {
            getStorage().getDomainCrtSaver().save(finApplet, finAppConfig.userId)
        }
    }

    /**
     * Returns the stored applet only when it can serve as the local copy. A null or blank id or
     * type, or a missing record, gives null.
     */
    private fun findDownloadedApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }
        if (appType.isNullOrBlank()) {
            return null
        }
        val applet = getStorage().getAppletDao().getApplet(appId, FinAppletType.parse(appType))
                ?: return null
        // A record without packages is the single-zip form. It counts only with a frameworkVersion
        // and an existing path of the expected layout: for appId a1 and type release, the path
        // must contain a1/release and end in a1.zip. A package-form record needs only a
        // frameworkVersion.
        if (applet.packages.isNullOrEmpty()) {
            //老版本
            val path = applet.path

            return if (!path.isNullOrEmpty() &&
                    applet.frameworkVersion != null &&
                    path.contains("$appId/$appType") &&
                    path.endsWith("$appId.zip") &&
                    File(path).exists()) {
                applet
            } else {
                null
            }
        } else {
            //新版本
            return if (applet.frameworkVersion != null) {
                applet
            } else {
                null
            }
        }
    }

    /**
     * Decides whether the server's finApplet differs from the local copy. On WiFi it then
     * downloads either the whole applet zip or each package, and all results go into one
     * FrameworkAppletUpdateCallback.
     */
    fun updateAppletIfNeeded(finApplet: FinApplet, frameworkInfo: FrameworkInfo?) {

        val appId = finApplet.id
        val downloadedApplet = findDownloadedApplet(appId, finApplet.appletType)

        // With no usable local copy, the update goes on only when frameworkInfo is present.
        // Without frameworkInfo it is logged and dropped.
        if (downloadedApplet == null) {
            if (frameworkInfo == null) {
                FLog.d(TAG, "intervalCheckForUpdates there is no downloaded applet and frameworkInfo is null")
                return
            }

        } else {
            // Any switch between single-zip and package form counts as changed. Within one form, a
            // different version, sequence or fileMd5 counts as changed. A null local fileMd5 is
            // compared as the empty string.
            val downloadedVersionFrameworkChanged = if (downloadedApplet.packages.isNullOrEmpty()) {
                //老版本
                when {
                    // Only single-zip copies also hash the file on disk. A local zip whose content
                    // no longer matches its stored md5 therefore triggers a download even when
                    // version and sequence are equal.
                    finApplet.packages.isNullOrEmpty() -> {

                        //老版本对老版本
                        (downloadedApplet.version != finApplet.version
                                || downloadedApplet.sequence != finApplet.sequence
                                || (downloadedApplet.fileMd5 ?: "") != finApplet.fileMd5
                                || downloadedApplet.fileMd5 != FileUtils.getFileMd5(File(downloadedApplet.path)))
                    }
                    else -> {

                        //老版本对新版本
                        true
                    }
                }

            } else {
                //新版本
                when {
                    finApplet.packages.isNullOrEmpty() -> {

                        //新版本对老版本
                        true
                    }
                    else -> {

                        //新版本对新版本
                        downloadedApplet.version != finApplet.version
                                || downloadedApplet.sequence != finApplet.sequence
                                || (downloadedApplet.fileMd5 ?: "") != finApplet.fileMd5
                    }
                }

            }

            if (!downloadedVersionFrameworkChanged) {
                FLog.d(TAG, "intervalCheckForUpdates the applet already exists, it does not need to be updated, $appId")
                return
            }

        }


        // The WiFi test comes after the comparison, so an unchanged applet returns without it. It
        // applies to both download paths below.
        if (!NetworkUtils.isWifiConnected(application)) {
            FLog.d(TAG, "intervalCheckForUpdates current network is not WiFi")
            return

        }

        var updatePackagesCount = 0

        // One callback instance is shared by the single-zip download and by every package
        // download, and it receives the local copy, which may be null, along with frameworkInfo.
        val appletUpdateCallback = FrameworkAppletUpdateCallback(
            this,
            downloadedApplet,
            frameworkInfo,
            finApplet,
            appId
        )

        //如果没有packages就要下载FinApplet更新了
        if (finApplet.packages.isNullOrEmpty()) {

            // With a null frameworkInfo this path starts no download, even when the comparison
            // found a change.
            frameworkInfo?.let {
                finAppDownloader.downloadAppletPackage(true, finApplet, it.version,
                    AppletIdCallback(
                        appId,
                        appletUpdateCallback
                    )
                )
            }

        } else {
            // The package path takes the framework version from the store's cached framework info
            // file rather than from frameworkInfo. If the file is null or missing, the version
            // stays empty.
            val file = AppFileUtils.getFrameworkInfoFile(application, finStoreConfig.storeName)

            var frameworkVersion = ""
            if (file != null && file.exists()) {
                val content = file.readText()
                val readCacheFrameworkInfo = gSon.fromJson(
                    content, FrameworkInfo::class.java)

                frameworkVersion = readCacheFrameworkInfo.version
            }

            // Each package is downloaded on its own, and every one gets a PackageUpdateCallback
            // that wraps the same appletUpdateCallback.
            finApplet.packages.forEach {

                finAppDownloader.downloadPackage(true, frameworkVersion, finApplet, it,
                    PackageUpdateCallback(it, this, frameworkVersion, finApplet, appId, updatePackagesCount, appletUpdateCallback)
                )
            }

        }

    }

    /**
     * Unzips an offline framework archive into cacheDir/offline and passes the result on to
     * FrameworkUnzipCallback. A missing zip fails with 11010 before anything on disk changes.
     */
    override fun preloadFramework(
        context: Context,
        apiServer: String,
        offlineLibraryPath :String,
        callback: FinCallback<String>
    ) {
        val libraryZip = File(offlineLibraryPath)
        if (!libraryZip.exists()) {
            FLog.e(TAG, "preloadFramework zip path don't exist")
            callback.onError(
                11010,
                context.getLocalResString(R.string.fin_applet_error_code_preload_framework_file_not_exist)
            )
            return

        }
        val unzipOfflineDir = File(context.cacheDir, "offline")//file缓存地址

        // The whole offline cache directory is deleted first, so files left by an earlier
        // framework or applet preload cannot mix with this one.
        if (unzipOfflineDir.exists()) {
            FileUtils.deleteFile(unzipOfflineDir.absolutePath)
        }

        // The folder name is the zip name without its extension, with dots replaced by
        // underscores: lib.2.1.zip becomes cacheDir/offline/lib_2_1.
        val unzipOfflineFile = File(unzipOfflineDir, libraryZip.nameWithoutExtension.replace(".", "_"))
        val unzipFilePath = unzipOfflineFile.absolutePath
        FLog.d(TAG, "preloadFramework,$offlineLibraryPath,$unzipFilePath")

        // The third argument is a fixed hash passed for every framework archive. preloadApplet
        // passes a per-applet hash in the same position.
        ZipUtils.unzip(offlineLibraryPath, unzipFilePath,
            MD5Utils.md5("miniprogramframework"), callback = FrameworkUnzipCallback(this, unzipFilePath, context, apiServer, callback))
    }

    /**
     * Copies an unzipped framework into the store's archive folder, in a subfolder named from the
     * response's version and sequence. It then calls unzipFramework with the response data and
     * reports through FrameworkUnzipListener.
     */
    fun saveFrameworkArchive(
        context: Context,
        response: ApiResponse<FrameworkInfo>,
        unzipOfflineFile: File,
        unzipFilePath: String,
        finCallback: FinCallback<String>
    ) {
        // A response without data fails with 13013, the same code installFramework uses for that
        // case.
        if (response.data == null) {
            finCallback.onError(
                13013,
                context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed)
            )
            return
        }

        val frameworkArchivesPath = AppFileUtils.getFrameworkArchivesPath(application, finStoreConfig.storeName)
        //创建缓存文件夹
        val file = File(frameworkArchivesPath)
        // mkdirs is tried only when the folder is missing. A thrown exception is printed, and the
        // copy below still runs.
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val frameworkManager = this.frameworkManager
        val frameworkDir = frameworkManager.getFrameworkPath(frameworkArchivesPath, frameworkManager.getFrameworkDirName(response.data!!.version,
            response.data!!.sequence))
        //复制框架文件夹
        FileUtils.copyDirectory(unzipOfflineFile.absolutePath, frameworkDir)
        FLog.d("FinStoreImpl", "copy framework:$frameworkDir")

        frameworkManager.unzipFramework(finStoreConfig, response.data!!, FrameworkUnzipListener(unzipFilePath, finCallback, response, context))

    }


    /**
     * Installs a framework for stream loading under an id hashed from md5. It decompresses the
     * unzipped files, creates the compiled tag in the version directory, writes the framework info
     * as JSON, deletes the temporary folder, and then reports the version through onSuccess.
     */
    fun installFramework(
        context: Context,
        md5: String,
        frameworkInfo: ApiResponse<FrameworkInfo>,
        unzipOfflineFile: File,
        unzipFilePath: String,
        finCallback: FinCallback<String>
    ) {

        if (frameworkInfo.data == null) {
            finCallback.onError(
                13013,
                context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed)
            )
            return
        }

        // The md5 argument is hashed again, so the same input always maps to the same framework
        // directories.
        val appletId = MD5Utils.md5(md5)
        val streamLoadFrameworkFile = AppFileUtils.getStreamLoadFrameworkFile(context, appletId, frameworkInfo.data!!.version)
        SdkManagers.getSdkCoreManager().makeDecompress(unzipOfflineFile.absolutePath, streamLoadFrameworkFile.absolutePath)

        val frameworkInfoDir = AppFileUtils.getFrameworkVersionDir(context, appletId, frameworkInfo.data!!.version)
        // The tag file is created only after makeDecompress has returned, so it is not present
        // before decompression is done.
        val compiledTag = File(frameworkInfoDir, AppFileUtils.getCompiledTagName())
        compiledTag.createNewFile()

        val frameworkInfoPath = AppFileUtils.getFrameworkInfoPath(context, appletId)
        File(frameworkInfoPath).writeText(gSon.toJson(frameworkInfo.data))

        // The temporary unzip folder is removed only after the info file is written, and onSuccess
        // comes last.
        FileUtils.deleteFile(unzipFilePath)
        finCallback.onSuccess(frameworkInfo.data!!.version)
    }


    /**
     * Installs an offline applet only when no release record for appId is stored. An existing
     * record returns onSuccess with an empty string, and nothing is unzipped or checked.
     */
    override fun preloadApplet(
        context: Context,
        appId: String,
        frameworkVersion :String,
        offlineAppletPath:String,
        callback:FinCallback<String>
    ) {

        val finAppletDB = getStorage().getAppletDao().getApplet(appId, FinAppletType.RELEASE)
        if (finAppletDB == null) {
            FLog.d(TAG, "preload applet")
            // This per-applet hash, made from a fixed prefix plus appId, goes to ZipUtils.unzip as
            // its third argument and is also handed to AppletUnzipCallback.
            val appletId = MD5Utils.md5("miniprogram${appId}")
            val libraryZip = File(offlineAppletPath)
            if (!libraryZip.exists()) {
                FLog.e(TAG, "preload zip path don't exist")
                callback.onError(
                    11011,
                    context.getLocalResString(R.string.fin_applet_error_code_preload_app_file_not_exist).replaceParams()
                )

                return

            }
            val cacheDir = context.cacheDir
            // Follows the same folder naming as preloadFramework, but this method does not clear
            // the offline directory first.
            val unzipFilePath = cacheDir.absolutePath + "/offline/" + libraryZip.nameWithoutExtension.replace(".", "_")
            FLog.d(TAG, "preloadApplet,$offlineAppletPath,$unzipFilePath")

            ZipUtils.unzip(offlineAppletPath, unzipFilePath,
                appletId, callback = AppletUnzipCallback(this, unzipFilePath, "release", frameworkVersion, appId, context, appletId, callback))
        } else {
            Log.d(TAG, "applet exist")
            callback.onSuccess("")

        }
    }

    /**
     * Sends one batch version request for the given ids on any connected network, not only WiFi,
     * and passes the answer to DownloadAppletsCallback. The type is always release, and every
     * failure reaches callback with a code.
     */
    override fun downloadApplets(
        context: Context,
        appIds: List<String>,
        isNeedDownload: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            callback.onError(10001,
                    context.getLocalResString(R.string.fin_applet_network_cannot_connect))
            FLog.d(TAG, "downloadApplets current network is not work")
            return
        }

        val appletType = "release"
        val apiServer = finStoreConfig.apiServer

        val batchCallback = DownloadAppletsCallback(this, appletType, apiServer, callback, isNeedDownload = isNeedDownload)

        if (finStoreConfig.encryptServerData) {
            //加密
            val expectedUuid = UUID.randomUUID().toString()
            val finAppletApi = CryptoRequestFactory.getEncryptedApi()
            val rtmInfo = gSon.toJson(finStoreConfig)
            val deviceInfo = deviceId
            // distinct drops repeated ids and keeps first order: [a, b, a] sends two items, a then
            // b.
            val grayAppletVersionBatchReqListItems = appIds.distinct().map { appid ->
                GrayAppletVersionBatchReqListItem(appid, GrayVersionManager.getGrayConfigs(appid))
            }

            val request = GrayAppletVersionBatchReq(grayAppletVersionBatchReqListItems, Exp()).also {
                it.uuid = expectedUuid
                it.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            }

            finAppletApi.getGrayAppletVersionBatchEncrypted(rtmInfo, deviceInfo, request).enqueue(object : ApiCallback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {

                override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FLog.e(TAG, "downloadApplets ${t.localizedMessage}")
                    callback.onError(12005,
                            context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed).replaceParams())
                }

                override fun onResponse(call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, response: ApiResponseWrapper<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>) {

                    if (response.isSuccessful()) {
                        val data = (response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>).data?.decryptInfo(
                            finStoreConfig.sdkSecret, GrayAppletVersionBatchResp::class.java)
                        // Unlike the interval check, a uuid mismatch or missing payload here is
                        // reported to the caller as 12008.
                        if (data?.uuid == expectedUuid) {
                            batchCallback.onResult(data!!.data)
                        } else {
                            callback.onError(12008,
                                context.getLocalResString(R.string.fin_applet_data_decrypt_failure))
                            FLog.e(TAG, "downloadApplets uuid校验失败")
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val mpsError = ApiError.convert(response)
                        val errMsg = mpsError.errorMsg
                        // The log text falls back to bodyError when errorMsg is null or blank. The
                        // caller gets the converted error's local code and message.
                        val msg = if (errMsg.isNullOrBlank()) mpsError.bodyError else errMsg
                        FLog.e(TAG, "downloadApplets " + Throwable(msg).localizedMessage)
                        mpsError?.let {
                            callback.onError(mpsError.getErrorLocalCode(context), mpsError.getErrorMsg(context))
                        } ?: let {
                            callback.onError(12005,
                                    context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed).replaceParams())
                        }
                    }
                }
            })

        } else {
            //非加密
            val finAppletApi = CryptoRequestFactory.getApi()
            val rtmInfo = gSon.toJson(finStoreConfig)
            val deviceInfo = deviceId
            val grayAppletVersionBatchReqListItems = appIds.distinct().map { appid ->
                GrayAppletVersionBatchReqListItem(appid, GrayVersionManager.getGrayConfigs(appid))
            }
            val request = GrayAppletVersionBatchReq(grayAppletVersionBatchReqListItems, Exp()).also {
                it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            }
            // Besides batchCallback, this callback also gets the outer callback and context,
            // unlike GrayUpdateCallback in the interval check.
            finAppletApi.getGrayAppletVersionBatch(rtmInfo, deviceInfo, request).enqueue(BatchAppletInfoCallback(batchCallback, callback, context))

        }

    }

    /**
     * Compares one server applet with the local copy and reports through runOnUiThread. It reports
     * finished and successful when nothing needs downloading, and otherwise reports after the
     * chosen download path. The package path blocks the calling thread until its downloads report
     * back.
     */
    fun checkFinAppletForUpdate(
        finApplet: FinApplet,
        isNeedDownload: Boolean,
        runOnUiThread: (AppletDownLoadInfo) -> Unit
    ) {

        val appletId = finApplet.id
        val downloadedApplet = findDownloadedApplet(appletId, finApplet.appletType)


        // With no usable local copy, the comparison is skipped and the update path below always
        // runs.
        if (downloadedApplet != null) {
            val downloadedVersionFrameworkChanged = if (downloadedApplet.packages.isNullOrEmpty()) {
                //老版本
                when {
                    finApplet.packages.isNullOrEmpty() -> {

                        //老版本对老版本
                        downloadedApplet.version != finApplet.version
                                || downloadedApplet.sequence != finApplet.sequence
                                || (downloadedApplet.fileMd5 ?: "") != finApplet.fileMd5
                                || downloadedApplet.fileMd5 != FileUtils.getFileMd5(File(downloadedApplet.path))
                    }
                    else -> {

                        //老版本对新版本
                        true
                    }
                }

            } else {
                //新版本
                when {
                    finApplet.packages.isNullOrEmpty() -> {

                        //新版本对老版本
                        true
                    }
                    else -> {

                        //新版本对新版本
                        downloadedApplet.version != finApplet.version
                                || downloadedApplet.sequence != finApplet.sequence
                                || (downloadedApplet.fileMd5 ?: "") != finApplet.fileMd5
                    }
                }

            }

            // Even when the comparison finds no change, the applet is skipped only if the expected
            // file exists under this path. The path is built from the local version and the
            // server's fileMd5. For the single-zip form the file is the applet zip, and for the
            // package form it is the package folder.
            val cacheFilePath = AppFileUtils.getAppArchivePath(
                application, finStoreConfig.storeName,
                appletId, finApplet.appletType, downloadedApplet.version, finApplet.fileMd5
            )

            val content = FileUtils.getAppletZipName(appletId)
            val packageAppletPath = FileUtils.combinePath(cacheFilePath, if (finApplet.packages.isNullOrEmpty()) content else FileUtils.getPackageDirName())
            val filePath =
                packageAppletPath

            val file = File(filePath)

            if (!downloadedVersionFrameworkChanged && file.exists()) {
                FLog.d(TAG, "checkFinAppletForUpdate the applet already exists, it does not need to be updated, $appletId")
                runOnUiThread(AppletDownLoadInfo(appletId, true, false))
                return
            }

        }

        val appletUpdateCallback = AppletUpdateCallback(
            this,
            downloadedApplet,
            finApplet,
            appletId
        )

        // Without a download, updateApplet is called with an empty string, and the applet is
        // reported finished and successful at once.
        if (!isNeedDownload) {
            appletUpdateCallback.updateApplet("")
            runOnUiThread(AppletDownLoadInfo(appletId, true, true))
            return
        }

        //如果没有packages就要下载FinApplet更新了
        if (finApplet.packages.isNullOrEmpty()) {

            // The single-zip download is reported by AppletDownloadCallback, which is given
            // runOnUiThread. This method does not report for this path itself.
            finAppDownloader.downloadAppletPackage(true, finApplet, "",
                AppletDownloadCallback(
                    appletId,
                    appletUpdateCallback,
                    runOnUiThread
                ))


        } else {

            // In package form, updateApplet is called before any package download starts.
            appletUpdateCallback.updateApplet("")

            val hasDownloadError = AtomicBoolean(false)
            val packages = mutableListOf<com.syvonix.lib.applet.rest.model.Package>()
            // Only main packages count: root "." or name __APP__. For packages [root ".", root
            // "pages/x"], one download starts.
            finApplet.packages.forEach {
                if (it.root == "." || it.name.equals("__APP__")) {
                    //只下载主包
                    packages.add(it)
                }
            }

            // The latch counts one per main package started, so await returns only after every
            // package's callback has counted it down, and at once when there is none.
            val countDownLatch = CountDownLatch(packages.size)
            packages.forEach {
                finAppDownloader.downloadPackage(true, finApplet.frameworkVersion.orEmpty(), finApplet, it,
                    SubpackageDownloadCallback(
                        it,
                        this,
                        finApplet,
                        appletId,
                        countDownLatch,
                        hasDownloadError
                    )
                )
            }

            FLog.d(TAG, "countDownLatch packages count = ${packages.size} ")

            try {
                // await blocks the thread that called this method, so the result below is reported
                // only after every main-package callback has counted down.
                countDownLatch.await()
                // When hasDownloadError was set, isFinish is false while isSuccess stays true. An
                // exception from the wait reports the same values.
                if (hasDownloadError.get()) {
                    runOnUiThread(AppletDownLoadInfo(appId = appletId, isFinish = false, isSuccess = true))
                } else {
                    runOnUiThread(AppletDownLoadInfo(appId = appletId, isFinish = true, isSuccess = true))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread(AppletDownLoadInfo(appId = appletId, isFinish = false, isSuccess = true))
                FLog.d(TAG, "countDownLatch packages error = ${e.message}")
            }
        }
    }

    /**
     * Shows the message as a toast, records a failed load event for release applets, and calls
     * onAppletLoadFail when finAppManager is not null.
     */
    private fun handleLoadFailure(
        context: Context,
        appletId: String,
        apiVersion: Int,
        appType: String,
        code: Int,
        desResId: Int
    ) {
        val msg = context.getLocalResString(desResId)
        context.toastOnUiThread(msg)
        recordLoadEvent(appletId, "", apiVersion, appType, false, "", "", finStoreConfig.apiServer, msg)
        val finAppCallback = FinAppClient.finAppManager
        finAppCallback?.onAppletLoadFail(appletId, code, msg)
    }

    /** As [handleLoadFailure], for a fetch the store server answered with [error]. */
    private fun handleFetchFailure(context: Context, appletId: String, apiVersion: Int, appType: String, error: ApiError) {
        // Takes the message and code from the server error instead of a resource id and a fixed
        // code. Otherwise it follows the same steps as handleLoadFailure.
        val msg = error.getErrorMsg(context)
        context.toastOnUiThread(msg)
        recordLoadEvent(appletId, "", apiVersion, appType, false, "", "", finStoreConfig.apiServer, msg)
        FinAppClient.finAppManager?.onAppletLoadFail(appletId, error.getErrorLocalCode(context), msg)
    }

    private fun recordLoadEvent(
        appId: String,
        result: String,
        errCode: Int,
        appType: String,
        isChatToolbar: Boolean,
        isConvert: String,
        isFontLarge: String,
        host: String,
        errReason: String
    ) {
        // Other app types return without recording anything, so only release loads reach
        // eventRecorder.
        if (appType != "release") {
            return
        }
        // The timestamp is taken here, when the event is recorded.
        eventRecorder.recordLoadResult(
            appId,
            result,
            errCode,
            isChatToolbar,
            isConvert,
            isFontLarge,
            host,
            errReason,
            System.currentTimeMillis()
        )
    }

    companion object {
        const val TAG = "FinStoreImpl"
    }

}
