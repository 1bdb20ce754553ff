/*
 * Manages applets for the host app: it routes start requests by their type to a remote fetch,
 * local files, QR-code decoding or decrypted start info. Each route runs shared checks (minimum
 * Android version, bundle verification, a two-second guard against repeated starts) and then hands
 * a FinAppInfo to AppletProcessStarter. The start callbacks wait in appletCallbacks under an appId
 * or codeId until onAppletInitComplete or onAppletLoadFail completes them; updateAppletId moves an
 * entry when a codeId resolves to an appId. The class also answers store-backed queries (applet
 * records, used applets, source, temp, user and store paths) and deletes applet files, cookies,
 * shared preferences and store records. It makes network calls for search, QR parsing and license
 * checks through the store chosen by apiServer, and most start failures go through
 * doOnAppletStartFail.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.filestore.AppExtInfoStore
import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.db.filestore.DomainCrtSaver
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.framework.FrameworkInstaller
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcRegistry
import com.syvonix.lib.applet.ipc.AppletProcessStarter
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.CheckLicenseResult
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.applyMosaic
import com.syvonix.lib.applet.modules.ext.equalsTo
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.replace
import com.syvonix.lib.applet.modules.ext.toastOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.AppletStore
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.store.StoreCollection
import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdkkey.SdkKeyVerifier
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ProcessUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Instance state is the store collection, the start-callback map and the set of recently started
 * ids; application and finAppConfig are used for every store, path and text lookup.
 */
class FinAppManager(private val application: Application, private val finAppConfig: FinAppConfig) {

    /**
     * Every apiServer-to-store lookup in this class goes through this collection; it is built on
     * first use from the same application and config.
     */
    private val finStores: StoreCollection by lazy {
        StoreCollection(application, finAppConfig)
    }

    /**
     * Re-read from the store manager on each access instead of being cached, unlike
     * usedAppletStore below, which is fixed after its first read.
     */
    private val appletStore: DomainCrtCache
        get() {
            return getStoreManager().getAppletStore()
        }

    /**
     * Lazy, so the first read binds this to whatever getUsedAppletStore returns at that moment.
     */
    private val usedAppletStore: DomainCrtSaver by lazy {
        getStoreManager().getUsedAppletStore()
    }

    /**
     * Re-read from the store manager on each access, like appletStore.
     */
    private val appletExtInfoStore: AppExtInfoStore
        get() {
            return getStoreManager().getAppExtInfoStore()
        }

    /**
     * Maps an appId or codeId to the callback of a pending start; the value may be null because
     * callers may pass none. Each start writes its entry after launching, so a second start under
     * the same key replaces the earlier callback. onAppletInitComplete and onAppletLoadFail remove
     * the entry, so each callback is completed at most once.
     */
    private val appletCallbacks: MutableMap<String, FinCallback<*>?> = mutableMapOf()

    /**
     * Used only to order the list returned by getUsedApplets.
     */
    private val finAppletComparator: Comparator<FinApplet> by lazy {
        FinAppletComparator()
    }

    /**
     * Ids (codeId or appId) of starts begun in the last two seconds. Entries are removed by a
     * runnable posted to the main thread, while adds and reads happen on the calling thread.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * Decodes QR codes and decrypted start requests; built on first use from finAppConfig.
     */
    private val finAppletInfoDecryptor: FinAppletInfoDecryptor by lazy {
        FinAppletInfoDecryptor(finAppConfig)
    }

    /**
     * Returns false after it has already reported the failure, so callers only need to return. The
     * bundle-id verification runs only when a store is passed; dispatchToLocal, dispatchToDecrypt
     * and startAppletInAssets pass null and get only the version check.
     */
    private fun checkBeforeStartApp(
        context: Context, appId: String?, appletSequence: Int?,
        appType: String?, appletStore: AppletStore?,
        isSingleTask: Boolean, isSingleProcess: Boolean, callback: FinCallback<*>?
    ): Boolean {
        // Prefers the store's own config; without a store it falls back to the global config, and
        // the !! throws if that is null.
        val config = appletStore?.getFinAppConfig() ?: FinAppClient.getFinAppConfig()!!
        //最低版本要求检查
        if (Build.VERSION.SDK_INT < config.minAndroidSdkVersion) {
            context.toastOnUiThread(
                getLocalResString(
                    context,
                    R.string.fin_applet_min_sdk_version_error
                ).applyMosaic()
            )
            callback?.onError(
                10006,
                getLocalResString(mContext = context, stringId = R.string.fin_applet_min_sdk_version_error).applyMosaic()
            )
            return false
        }
        //校验sdk初始化参数
        if (appletStore != null && !SdkKeyVerifier.verifyBundleId(
                context,
                appletStore.getFinStoreConfig(),
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            // Goes through doOnAppletStartFail, so besides the callback error the applet process
            // is still started with an Error and a release start is recorded. A null sequence is
            // passed as -1.
            doOnAppletStartFail(
                context,
                appletStore.getFinStoreConfig(),
                appId.nullToEmpty(),
                appletSequence.orDefault(-1),
                appType.nullToEmpty(),
                appletStore.getFinStoreConfig().apiServer,
                10000,
                R.string.fin_applet_sdk_init_fail,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return false
        }
        return true
    }

    /**
     * Throttles repeated starts of the same applet. It returns true and marks the id when the id
     * was not started within the last two seconds, returns true when the id is marked but its
     * process is already running, and otherwise reports 11009 and returns false.
     */
    private fun checkStartAppInterval(
        context: Context,
        codeId: String?,
        appId: String?,
        callback: FinCallback<*>?
    ): Boolean {
        // codeId wins over appId as the key; with both null the !! throws.
        val cacheId = codeId ?: appId!!
        if (!loadingApplets.contains(cacheId)) {
            loadingApplets.add(cacheId)
            // The mark is cleared 2000 ms later. Example: a start of id A at 0 s passes, a second
            // one at 1.5 s falls through to the process check, and one at 2.1 s passes again and
            // marks A anew.
            MainThreadHandler.getInstance().postDelayed({
                loadingApplets.remove(cacheId)
                FLog.d(TAG, "loadingApplets : ${loadingApplets.toString()}")
            }, 2000)
            return true
        }
        // Reached only while the id is still marked. The registry is searched by the same key that
        // was used for the mark.
        val appInfo =
            if (codeId != null) AppletIpcRegistry.getAppInfoByCodeId(codeId) else AppletIpcRegistry.getAppInfoByAppId(
                appId!!
            )
        // 小程序进程已存在时允许继续启动
        if (!(appInfo?.let { ProcessUtil.getProcessName(context, it.getProcessId()) }).isNullOrEmpty()) {
            return true
        }

        // Taking this path neither marks the id again nor extends the two-second window.
        callback?.onError(
            11009,
            getLocalResString(mContext = context, stringId = R.string.fin_applet_error_code_applet_starting).applyMosaic()
        )
        return false
    }

    // 清理小程序对应的 sharedPreferences 数据
    private fun deleteAppletSharedPrefs(appIds: List<String>?) {
        if (appIds.isNullOrEmpty().not()) {

            // sharedPreferences 文件名以 appletId 为前缀，这里根据传入的 appIds 删除相关的 sharedPreferences 文件
            val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File(application.dataDir, "shared_prefs")
            } else {
                File(application.cacheDir.parentFile, "shared_prefs")
            }
            // listFiles returns null when the directory is missing, and then nothing is cleared.
            val dirFiles = dir.listFiles()?.filter { file ->
                appIds?.any {
                    file.name.startsWith(it)
                } ?: false
            }

            dirFiles?.forEach {
                // The preferences name is the file name without ".xml", which is what
                // getSharedPreferences and deleteSharedPreferences expect.
                val name = it.name.replace(".xml", "", true)
                // Clearing through the SharedPreferences API empties any instance already loaded
                // in this process before the file itself is removed.
                application.getSharedPreferences(
                    name,
                    Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS
                ).edit()
                    .clear()
                    .apply()
                // deleteSharedPreferences needs API 24; older versions delete the XML file
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    application.deleteSharedPreferences(name)
                } else {
                    it.delete()
                }
            }
        }
    }

    /**
     * Wipes all applet state: cookies, preferences, the applet root directory and the three
     * stores. The ids for the preferences cleanup are read from appletStore, so that step must run
     * before appletStore.clear().
     */
    fun clearApplets() {
        PersistentCookieStore(application).clear()

        // Records without an id are skipped, and ids shared by several records (for example
        // different types) are deduplicated.
        val apps = appletStore.getAllApplets().orEmpty().filter {
            it.id != null
        }.map {
            it.id!!
        }.distinct()
        deleteAppletSharedPrefs(apps)

        FileUtils.delete(AppFileUtils.getAppsRootDir(application))
        appletStore.clear()
        usedAppletStore.clear()
        appletExtInfoStore.clear()
    }

    /**
     * 获取下载小程序的信息
     * @param context
     * @param apiServer
     * @param appIds
     * @param callback
     * */
    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        // Same as the overload below with batch download always on. A missing store for apiServer
        // reports 11002 without any network call.
        val finStore = finStores.getStore(apiServer)
        if (finStore != null) {
            finStore.downloadApplets(context, appIds, true, callback)
        } else {
            callback.onError(
                11002,
                getLocalResString(mContext = context, stringId = R.string.fin_applet_applet_api_server_mismatched_message).applyMosaic()
            )
        }
    }

    /**
     * 下载小程序的信息
     * @param context
     * @param apiServer
     * @param appIds
     * @param isBatchDownloadApplets 是否批量下载小程序
     * @param callback
     * */
    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        isBatchDownloadApplets: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        // isBatchDownloadApplets is passed through to the store unchanged; an unknown apiServer
        // reports 11002.
        val finStore = finStores.getStore(apiServer)
        if (finStore != null) {
            finStore.downloadApplets(context, appIds, isBatchDownloadApplets, callback)
        } else {
            callback.onError(
                11002,
                getLocalResString(mContext = context, stringId = R.string.fin_applet_applet_api_server_mismatched_message).applyMosaic()
            )
        }
    }

    /**
     * Returns null when the store has no record for this id and type; otherwise it converts the
     * stored record.
     */
    fun getAppInfo(appId: String, appType: FinAppletType): FinAppInfo? {
        val applet = appletStore.getApplet(appId, appType) ?: return null
        // The store config is matched by apiServer against the applet's apiUrl; with no match it
        // is left as it was.
        return applet.toFinAppInfo().apply {
            val config =
                finAppConfig.finStoreConfigs.firstOrNull { it.apiServer == applet.apiUrl }
            config?.let { finStoreConfig = it }
        }
    }

    /**
     * Loads straight from appletStore with no check on usage count, unlike getUsedApplet.
     */
    fun getApplet(appId: String, appType: FinAppletType): FinApplet? =
        appletStore.loadApplet(appId, appType, true)

    /**
     * 获取小程序源码目录
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        // Always looks up the RELEASE record. The IPC registry fills in the store name and
        // framework version when the store has no record, so an applet known only to a running
        // process still resolves.
        val appletInfo = appletStore.getApplet(appId, FinAppletType.RELEASE)
        val ipcAppletInfo = AppletIpcRegistry.getAppInfoByAppId(appId)
        // Null only when neither source knows the appId; missing store names or framework versions
        // become empty strings in the path.
        if (appletInfo == null && ipcAppletInfo == null) return null
        val finStoreName = appletInfo?.finStoreName ?: ipcAppletInfo?.getFinStoreName()
        val frameworkVersion =
            appletInfo?.frameworkVersion ?: ipcAppletInfo?.getFrameworkVersion()
        val dir = AppFileUtils.getMiniAppSourceDir(
            context,
            finStoreName.nullToEmpty(),
            frameworkVersion.nullToEmpty(),
            appId
        )
        // The returned path always ends with the file separator, so callers can append a file name
        // directly.
        return "${dir.absolutePath}${File.separator}"
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        // Uses the RELEASE type; the overload below does the lookup.
        return getAppletTempPath(context, appId, FinAppletType.RELEASE)
    }

    fun getAppletTempPath(context: Context, appId: String, finAppletType: FinAppletType): String? {
        // Same lookup rule as getAppletSourcePath, but the type is chosen by the caller and the
        // directory comes from the temp provider's write directory.
        val appletInfo = appletStore.getApplet(appId, finAppletType)
        val ipcAppletInfo = AppletIpcRegistry.getAppInfoByAppId(appId)
        if (appletInfo == null && ipcAppletInfo == null) return null
        val finStoreName = appletInfo?.finStoreName ?: ipcAppletInfo?.getFinStoreName()
        val frameworkVersion =
            appletInfo?.frameworkVersion ?: ipcAppletInfo?.getFrameworkVersion()
        val appletSourceDirProvider = AppletTempDirProvider(
            context,
            finStoreName.nullToEmpty(),
            frameworkVersion.nullToEmpty(),
            appId
        )
        return "${appletSourceDirProvider.getDirForWrite().absolutePath}${File.separator}"
    }

    fun getAppletUserDataPath(context: Context, appId: String): String? {
        // Uses the RELEASE type; the overload below does the lookup.
        return getAppletUserDataPath(context, appId, FinAppletType.RELEASE)
    }

    fun getAppletUserDataPath(
        context: Context,
        appId: String,
        appletType: FinAppletType
    ): String? {
        // Same lookup rule as the temp path, with the directory taken from the user-data
        // provider's write directory.
        val appletInfo = appletStore.getApplet(appId, appletType)
        val ipcAppletInfo = AppletIpcRegistry.getAppInfoByAppId(appId)
        if (appletInfo == null && ipcAppletInfo == null) return null

        val finStoreName = appletInfo?.finStoreName ?: ipcAppletInfo?.getFinStoreName()
        val frameworkVersion =
            appletInfo?.frameworkVersion ?: ipcAppletInfo?.getFrameworkVersion()
        val appletSourceDirProvider = AppletUsrDirProvider(
            context,
            finStoreName.nullToEmpty(),
            frameworkVersion.nullToEmpty(),
            appId
        )
        return "${appletSourceDirProvider.getDirForWrite().absolutePath}${File.separator}"
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? {
        // Uses the RELEASE type; the overload below resolves the path.
        return getFinFileAbsolutePath(context, appId, finFilePath, FinAppletType.RELEASE)
    }

    fun getFinFileAbsolutePath(
        context: Context,
        appId: String,
        finFilePath: String,
        finAppletType: FinAppletType
    ): String? {
        // The applet must be known before any path check, so an unknown appId returns null even
        // for a plain path that would otherwise be returned unchanged.
        val appletInfo = appletStore.getApplet(appId, finAppletType)
        val ipcAppletInfo = AppletIpcRegistry.getAppInfoByAppId(appId)
        if (appletInfo == null && ipcAppletInfo == null) return null

        val finStoreName = appletInfo?.finStoreName ?: ipcAppletInfo?.getFinStoreName()
        val frameworkVersion =
            appletInfo?.frameworkVersion ?: ipcAppletInfo?.getFrameworkVersion()
        if (finFilePath.startsWith("finfile://").not()) {
            return finFilePath
        }
        val resName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring(14)
        } else {
            finFilePath.substring(10)
        }
        FLog.d(TAG, "getFinFileAbsolutePath resName=${resName}")
        if (resName.isEmpty()) return null

        val parentPath = if (finFilePath.startsWith("finfile://usr/")) {
            FLog.d(TAG, "getFinFileAbsolutePath USERDATA")
            val appletSourceDirProvider = AppletUsrDirProvider(
                context,
                finStoreName.nullToEmpty(),
                frameworkVersion.nullToEmpty(),
                appId
            )
            "${appletSourceDirProvider.getFileCompat(resName).parent!!}${File.separator}"
        } else if (resName.startsWith("tmp_")) {
            FLog.d(TAG, "getFinFileAbsolutePath PREFIX_TMP")
            val appletSourceDirProvider = AppletTempDirProvider(
                context,
                finStoreName.nullToEmpty(),
                frameworkVersion.nullToEmpty(),
                appId
            )
            "${appletSourceDirProvider.getFileCompat(resName).parent!!}${File.separator}"
        } else if (resName.startsWith("store_")) {
            FLog.d(TAG, "getFinFileAbsolutePath PREFIX_STORE")
            val appletSourceDirProvider = AppletStoreDirProvider(
                context,
                finStoreName.nullToEmpty(),
                frameworkVersion.nullToEmpty(),
                appId
            )
            "${appletSourceDirProvider.getFileCompat(resName).parent!!}${File.separator}"
        } else {
            null
        }

        // Non-null only when a provider branch matched; the result is the parent directory with
        // resName appended.
        return if (TextUtils.isEmpty(parentPath)) {
            FLog.d(TAG, "getFinFileAbsolutePath return null")
            null
        } else {
            "${parentPath}${resName}"
        }
    }

    /**
     * A RELEASE record counts as used only when its numberUsed is above zero; otherwise the result
     * is null.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        return getApplet(appId, FinAppletType.RELEASE)?.let {
            it.takeIf { n -> n.numberUsed > 0 }
        }
    }

    /**
     * Takes the used-applet entries of the current userId that have a count above zero and
     * replaces each with its full RELEASE record from appletStore. Entries without such a record
     * are dropped, and the list is sorted by the comparator. A null store result gives an empty
     * list.
     */
    fun getUsedApplets(): List<FinApplet> {
        return usedAppletStore.getUsedApplets()
            ?.filter {
                it.userId == finAppConfig.userId
            }
            ?.filter { it.numberUsed > 0 }
            ?.mapNotNull {
                appletStore.getApplet(it.id, FinAppletType.RELEASE)
            }
            ?.sortedWith(finAppletComparator) ?: emptyList()
    }

    fun initialize() {
        // Only starts the periodic update checks of every store.
        intervalCheckForUpdates()
    }

    fun isUsedApplet(appId: String): Boolean {
        // The elvis binds tighter than the comparison, so a missing record counts as 0 and the
        // result is false.
        return appletStore.getApplet(appId, FinAppletType.RELEASE)?.numberUsed ?: 0 > 0
    }

    /**
     * Answers over IPC with a CheckLicenseResult serialized to JSON. skipCheck returns the default
     * result at once, even when no store matches apiServer. Without a license manager only
     * licenseRequestSuccess is set to false.
     */
    internal fun checkLicenseConfig(
        apiServer: String,
        skipCheck: Boolean,
        callback: IpcCallback
    ) {
        val checkResult = CheckLicenseResult()
        val manager = finStores.getStore(apiServer)?.licenseConfigManager
        if (skipCheck) {
            callback.onResult(gSon.toJson(checkResult))
            return
        }

        if (manager == null) {
            checkResult.licenseRequestSuccess = false
            callback.onResult(gSon.toJson(checkResult))
            return
        }

        // The result is sent from the listener, so the callback may arrive after this method
        // returns.
        manager.checkLicense(object : LicenseConfigManager.LicenseConfigListener {
            override fun onFinished(localLicenseExists: Boolean, isRemote: Boolean) {
                // A remote check that finds no local license fails the request without filling in
                // the other fields.
                if (isRemote && !localLicenseExists) {
                    checkResult.licenseRequestSuccess = false
                    callback.onResult(gSon.toJson(checkResult))
                    return
                }
                checkResult.apiUrlValid = manager.isApiUrlValid()
                // The device flags are only ever set to false, and only while device checking is
                // enabled; otherwise they keep the defaults of CheckLicenseResult.
                if (manager.isDeviceCheckEnabled() && !manager.isAndroidDeviceEnabled()) {
                    checkResult.androidDeviceEnable = false
                }
                if (manager.isDeviceCheckEnabled() && !manager.isDeviceAllowed()) {
                    checkResult.deviceAllowed = false
                }
                // Whether the number of configured stores is valid is decided by the store
                // collection itself.
                checkResult.appStoreNumValid = finStores.isStoreNumValid()
                callback.onResult(gSon.toJson(checkResult))
            }
        })
    }

    /**
     * Removes the pending callback and calls onSuccess(null). The cast is needed because entries
     * are stored as FinCallback<*>. An unknown id or a null callback does nothing, and a second
     * call for the same id finds nothing.
     */
    @Suppress("UNCHECKED_CAST")
    fun onAppletInitComplete(appId: String) {
        (appletCallbacks.remove(appId) as FinCallback<Any?>?)?.onSuccess(null)
    }

    /**
     * Removes the pending callback and forwards the error; the callback is gone afterwards, so
     * later completions for this id are ignored.
     */
    fun onAppletLoadFail(appId: String, errCode: Int, errMsg: String) {
        appletCallbacks.remove(appId)?.onError(errCode, errMsg)
    }

    /**
     * 解析微信二维码对应的小程序信息
     * @param qrCode
     * @param apiServer
     * @param callback
     * */
    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo?>
    ) {
        // The store config is sent as JSON along with the QR text. A failed call reports 12000. A
        // non-success response is converted by ApiError into a local code and message, and a
        // success with no body passes null to onSuccess.
        val store = finStores.getStore(apiServer)
        if (store != null) {
            val api = CryptoRequestFactory.create()
            api.parseAppletInfoFromWXQrCode(
                gSon.toJson(store.getFinStoreConfig()),
                qrCode
            ).enqueue(object : ApiCallback<ApiResponse<ParsedAppletInfo>> {
                override fun onFailure(
                    call: ApiCall<ApiResponse<ParsedAppletInfo>>,
                    t: Throwable
                ) {
                    callback.onError(
                        12000,
                        getLocalResString(application, R.string.fin_applet_error_code_net_work_error)
                    )
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<ParsedAppletInfo>>,
                    response: ApiResponseWrapper<ApiResponse<ParsedAppletInfo>>
                ) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body()?.data)
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(
                            error.getErrorLocalCode(application),
                            error.getErrorMsg(application)
                        )
                    }
                }

            })
        } else {
            // An unknown apiServer reports 11002 with the applet wording substituted into the
            // message.
            callback.onError(
                11002,
                getLocalResString(
                    application,
                    R.string.fin_applet_applet_api_server_mismatched_message
                ).replace(finAppConfig.appletText)
            )
        }
    }

    /**
     * Deletes one applet's files and data for every stored record with this id, which can cover
     * several types. File paths come from each record's store name and framework version, so the
     * deletions must run before removeApplet drops those records.
     */
    fun removeUsedApplet(appId: String) {
        appletStore.getAllApplets()?.filter {
            it.id == appId
        }?.forEach {
            val finStoreName = it.finStoreName.nullToEmpty()
            val appletParentDir =
                AppFileUtils.getAppletDirWithoutFramework(application, finStoreName, appId)
            FileUtils.delete(appletParentDir.absolutePath)
            val appletPkg = AppFileUtils.getAppArchive(
                application,
                finStoreName,
                appId
            )
            FileUtils.delete(appletPkg.absolutePath)
            val appletUnzipDir =
                AppFileUtils.getMiniAppDir(
                    application,
                    finStoreName,
                    it.frameworkVersion.nullToEmpty(),
                    appId
                )
            FileUtils.delete(appletUnzipDir.absolutePath)
            // Removes the per-applet "backgroundfetch" store kept under the record's apiUrl.
            DomainCrtStoreManager.deleteStore(application, "backgroundfetch", it.apiUrl, appId)
            //删除网络请求cache文件
            DomainCrtStoreManager.deleteStore(application, "requestcache", it.apiUrl, appId)
        }

        // 删除 cookies
        PersistentCookieStore(application).remove(appId)

        //删除sharedPreferences 文件
        deleteAppletSharedPrefs(listOf(appId))

        // All three stores are cleaned by id: the applet records, the used-applet entries and the
        // extension info.
        appletStore.removeApplet(appId)
        usedAppletStore.remove { it.id == appId }

        appletExtInfoStore.remove(appId)
    }

    fun searchApplets(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        // Same flow as parseAppletInfoFromWXQrCode: a network failure gives 12000, an API error is
        // converted through ApiError, and an unknown apiServer gives 11002.
        val store = finStores.getStore(searchAppletRequest.apiServer)
        if (store != null) {
            val api = CryptoRequestFactory.create()
            api.searchApplets(
                gSon.toJson(store.getFinStoreConfig()),
                searchAppletRequest.text
            ).enqueue(object : ApiCallback<ApiResponse<SearchAppletResponse>> {
                override fun onFailure(
                    call: ApiCall<ApiResponse<SearchAppletResponse>>,
                    t: Throwable
                ) {
                    callback.onError(
                        12000,
                        getLocalResString(application, R.string.fin_applet_error_code_net_work_error)
                    )
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<SearchAppletResponse>>,
                    response: ApiResponseWrapper<ApiResponse<SearchAppletResponse>>
                ) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body()!!.data)
                    } else {
                        val error = ApiError.convert(response)
                        callback.onError(
                            error.getErrorLocalCode(application),
                            error.getErrorMsg(application)
                        )
                    }
                }

            })
        } else {
            callback.onError(11002,
                getLocalResString(application, R.string.fin_applet_applet_api_server_mismatched_message)
                    .replace(finAppConfig.appletText)
            )
        }
    }

    /**
     * Entry point for all start requests. Before the SDK is initialized it only reports 11012. The
     * branches are tested in order and the first matching request type wins; a request of any
     * other type does nothing.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null) {
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            callback?.onError(
                11012,
                getLocalResString(context, R.string.fin_applet_error_code_sdk_not_init)
            )
            return
        }

        when (request) {
            is RemoteFinAppletRequest -> {
                // The preload path runs only when both offline paths are non-empty; it loads them
                // and then comes back to dispatchToRemote.
                if (request.offlineLibraryPath.isNotNullOrEmpty() && request.offlineAppletPath.isNotNullOrEmpty()) {
                    dispatchToRemoteWithPreload(context, request, callback)
                    return
                }
                dispatchToRemote(context, request, callback)
            }
            is LocalInterfaceFinAppletRequest -> {
                dispatchToLocalInterface(context, request, callback)
            }
            is LocalFinAppletRequest -> {
                dispatchToLocal(context, request, callback)
            }
            is QrCodeFinAppletRequest -> {
                dispatchToQrCode(context, request, callback)
            }
            is DecryptFinAppletRequest -> {
                dispatchToDecrypt(context, request, callback)
            }
        }
    }

    /**
     * Order: store lookup, version and bundle checks, interval check, then an asynchronous fetch.
     * The lambda starts the process with the appInfo built from the request, not with the fetched
     * record. An unknown store goes to doOnAppletStartFail with 11002.
     */
    private fun dispatchToRemote(context: Context, request: RemoteFinAppletRequest, callback: FinCallback<*>? = null) {
        val appId = request.appId
        val appletSequence = request.sequence.orDefault(-1)
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiServer = request.apiServer
        val appInfo = request.toFinAppInfo()
        val appType = appInfo.appType

        val finStoreConfig = getFinStore(request)
        if (finStoreConfig != null) {
            if (!checkBeforeStartApp(
                    context,
                    appId,
                    appletSequence,
                    appType,
                    finStoreConfig,
                    isSingleTask,
                    isSingleProcess,
                    callback
                )
            ) {
                return
            }
            // Throttles by appId only, since remote requests carry no codeId.
            if (!checkStartAppInterval(context, null, appId, callback)) {
                return
            }
            finStoreConfig.fetchApplet(
                context, appId, appId, appletSequence,
                appType, R.string.fin_applet_app_id_is_invalid
            ) {
                appInfo.finStoreConfig = finStoreConfig.getFinStoreConfig()
                AppletProcessStarter.start(
                    context, appInfo,
                    isSingleTask = request.isSingleTask,
                    isSingleProcess = request.isSingleProcess
                )
            }
            // The callback is registered after the fetch is requested and is completed later by
            // onAppletInitComplete or onAppletLoadFail.
            appletCallbacks[appId] = callback
        } else {
            doOnAppletStartFail(
                context,
                null,
                appId,
                appletSequence.orDefault(-1),
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                callback
            )
        }
    }

    /**
     * An empty apiServer selects the default store; otherwise the lookup must match exactly, and
     * no match gives null.
     */
    private fun getFinStore(request: RemoteFinAppletRequest): AppletStore? {
        return if (request.apiServer.isNotEmpty()) {
            finStores.getStore(request.apiServer)
        } else {
            finStores.getDefaultStore()
        }
    }

    /**
     * Starts an applet from local files. The order is: default appType, whitelist setup, store
     * lookup, offline-bundle verification, version check, interval check, a synthetic local store
     * config, cleanup of stale unzipped files, and then either a framework install or the cached
     * framework before loading or launching.
     */
    private fun dispatchToLocal(context: Context, request: LocalFinAppletRequest, callback: FinCallback<*>?) {
        val appInfo = request.toFinAppInfo()
        val appId = appInfo.appId
        val appletSequence = appInfo.sequence
        appInfo.apply {
            // A null or empty appType becomes "release" before it is used in any failure report.
            if (appType.isNullOrEmpty()) {
                appType = "release"
            }
        }
        val appType = appInfo.appType

        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val appApiWhiteList = request.appApiWhiteList
        val appUseCache: Boolean? = request.applet?.appletUseCache
        val frameworkUseCache = request.frameworkUseCache
        val appletPath = request.applet?.appletPath
        val frameworkPath = request.frameworkPath
        val appletPassword = request.applet?.appletPassword
        // The API whitelists are set before any check, so they stay in place even when the start
        // later fails.
        FinAppClient.getExtensionApiManager().setLocalAppletApiWhiteList(appId, appApiWhiteList)
        FinAppClient.getExtensionWebApiManager().setLocalAppletApiWhiteList(appId, appApiWhiteList)

        // Shadows the member method with a two-argument form that always passes no store config
        // and an empty apiUrl.
        val doOnAppletStartFail: (Int, Int) -> Unit = { errCode, desc ->
            doOnAppletStartFail(
                context,
                null,
                appId,
                appletSequence,
                appType,
                "",
                errCode,
                desc,
                isSingleTask,
                isSingleProcess,
                callback
            )
        }

        val finStore =
            if (request.apiServer.isNullOrEmpty().not()) {
                finStores.getStore(request.apiServer)
            } else {
                finStores.getDefaultStore()
            }

        if (finStore == null) {
            doOnAppletStartFail(
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message
            )
            return
        }

        // Verified against the store selected by apiServer, but checkBeforeStartApp below gets
        // null and so skips its own bundle-id check.
        if (!SdkKeyVerifier.verifyOfflineBundle(
                context,
                finStore.getFinStoreConfig(),
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            doOnAppletStartFail(
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid
            )
            return
        }

        if (!checkBeforeStartApp(
                context,
                appId,
                appletSequence,
                appType,
                null,
                isSingleTask,
                isSingleProcess,
                callback
            )
        ) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }

        // Local applets use a fixed store name "localApplets" and digest "MD5" instead of the
        // store found above. The paths in the unzip cleanup below are built from this name.
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localApplets",
            "localApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )

        // Starts the process first and then registers the callback under appId.
        val launchApplet: () -> Unit = {
            AppletProcessStarter.start(
                context, appInfo,
                isSingleTask = isSingleTask,
                isSingleProcess = isSingleProcess
            )
            appletCallbacks[appId] = callback
        }

        // Loads the applet files and calls launchApplet on success or the failure lambda on error.
        val initApp: () -> Unit = {
            LocalApplets.load(
                context, appInfo, frameworkPath, appletPath, appUseCache,
                appletPassword, launchApplet, doOnAppletStartFail
            )
        }

        // 未运行时，若已解压的版本与当前版本不一致则删除旧的解压目录
        if (AppletIpcRegistry.getAppInfoByAppId(appInfo.appId) == null) {
            // Runs only when no process is registered for the appId. Example: unzipped info with
            // appVersion "1.0.0" and a request for "1.1.0" deletes the unzip directory, while
            // equal versions keep it.
            val unzippedInfo = AppFileUtils.getUnzippedInfo(
                context, appInfo.finStoreConfig.storeName,
                appInfo.frameworkVersion.orEmpty(), appInfo.appId
            )
            if (unzippedInfo != null) {
                val unZipDir = AppFileUtils.getMiniAppDir(
                    context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion.orEmpty(), appInfo.appId)
                if (unZipDir.exists() && !TextUtils.equals(appInfo.appVersion, unzippedInfo.appVersion)) {
                    FileUtils.delete(unZipDir.path)
                }
            }
        }

        // The cached framework is used only when the caller allows it and the framework already
        // exists; otherwise FrameworkInstaller runs first. Without an appletPath nothing is loaded
        // and the process starts directly.
        if (frameworkUseCache && AppFileUtils.isFrameworkExists(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0")) {
            if (appletPath == null) {
                launchApplet()
            } else {
                initApp()
            }
        } else {
            FrameworkInstaller.install(context, frameworkPath, object : FrameworkInstaller.Callback {
                override fun onSuccess() {
                    if (appletPath == null) {
                        launchApplet()
                    } else {
                        initApp()
                    }
                }

                override fun onFailure(errCode: Int, desc: Int) {
                    doOnAppletStartFail(errCode, desc)
                }
            })
        }
    }

    /**
     * Like dispatchToRemote but without fetching: after the checks it starts the process right
     * away with the request's appInfo and the matched store config. An empty apiServer selects the
     * default store.
     */
    private fun dispatchToLocalInterface(context: Context, request: LocalInterfaceFinAppletRequest, callback: FinCallback<*>? = null) {
        val appId = request.appId
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiServer = request.apiServer
        val appInfo = request.toFinAppInfo()
        val appType = appInfo.appType

        val finStoreConfig =
            if (apiServer.isNotEmpty()) {
                finStores.getStore(apiServer)
            } else {
                finStores.getDefaultStore()
            }

        if (finStoreConfig == null) {
            doOnAppletStartFail(
                context,
                null,
                appId,
                -1,
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return
        }

        // Offline-bundle verification runs first; checkBeforeStartApp then gets the store and also
        // verifies the bundle id.
        if (!SdkKeyVerifier.verifyOfflineBundle(
                context,
                finStoreConfig.getFinStoreConfig(),
                finAppConfig.initConfigVerifyHandler,
                finAppConfig.finkey
            )
        ) {
            doOnAppletStartFail(
                context,
                null,
                appId,
                -1,
                appType,
                "",
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return
        }

        // A null sequence here becomes -1 in any failure report.
        if (!checkBeforeStartApp(
                context,
                appId,
                null,
                appType,
                finStoreConfig,
                isSingleTask,
                isSingleProcess,
                callback
            )
        ) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }

        appInfo.finStoreConfig = finStoreConfig.getFinStoreConfig()

        AppletProcessStarter.start(
            context, appInfo,
            isSingleTask = request.isSingleTask,
            isSingleProcess = request.isSingleProcess
        )
        appletCallbacks[appId] = callback
    }

    /**
     * Decodes the QR code against the configured store configs. On success it builds a
     * RemoteFinAppletRequest and goes through dispatchToRemote, so all remote checks apply. On
     * failure the callback gets the result's code (9000 when absent) and no process is started.
     */
    private fun dispatchToQrCode(context: Context, request: QrCodeFinAppletRequest, callback: FinCallback<*>?) {
        val qrCode = request.qrCode
        val finStoreConfigs = FinAppClient.getFinAppConfig()?.finStoreConfigs
        finAppletInfoDecryptor.decryptQrCode(context, qrCode, finStoreConfigs) { result ->
            val info = result.getData()
            if (result.isSuccess && info != null) {
                val remoteRequest = RemoteFinAppletRequest().apply {
                    appId = info.appId.nullToEmpty()
                    sequence = info.sequence
                    apiServer = info.apiServer.nullToEmpty()
                    isSingleTask = request.isSingleTask
                    isSingleProcess = request.isSingleProcess
                }
                dispatchToRemote(context, remoteRequest, callback)
            } else {
                callback?.onError(
                    result.getCode() ?: 9000,
                    getLocalResString(context, result.getMsgRes() ?: R.string.fin_applet_error_code_unknown)
                )
            }
        }
    }

    /**
     * Starts an applet from decrypted start info. Only the version check runs before decryption,
     * because the empty appId and null store skip the bundle check. A blank type gives 11006 and a
     * type outside the six accepted names gives 11007. Then trial, review/release and the
     * remaining types each take their own branch.
     */
    private fun dispatchToDecrypt(context: Context, request: DecryptFinAppletRequest, callback: FinCallback<*>?) {
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        if (!checkBeforeStartApp(
                context,
                "",
                null,
                null,
                null,
                isSingleTask,
                isSingleProcess,
                callback
            )
        ) {
            return
        }

        // A failed decryption falls to the else branch at the end, which reports the decryptor's
        // code and message, or 9000 and the unknown-error text.
        val startInfo = request.decryptWith(finAppletInfoDecryptor)
        when {
            startInfo.isSuccess -> {
                val info = startInfo.getData()!!
                val appType = info.type
                if (appType.isNullOrBlank()) {
                    doOnAppletStartFail(
                        context,
                        null,
                        "",
                        -1,
                        "",
                        "",
                        11006,
                        R.string.fin_applet_app_type_is_missing,
                        isSingleTask,
                        isSingleProcess,
                        callback
                    )
                } else {
                    if (appType != "trial" &&
                        appType != "temporary" &&
                        appType != "remoteDebug" &&
                        appType != "review" &&
                        appType != "release" &&
                        appType != "development"
                    ) {
                        doOnAppletStartFail(
                            context,
                            null,
                            "",
                            -1,
                            "",
                            "",
                            11007,
                            R.string.fin_applet_app_type_is_invalid,
                            isSingleTask,
                            isSingleProcess,
                            callback
                        )
                        return
                    }

                    val apiServer = info.apiServer.nullToEmpty()
                    val finStore = finStores.getStore(apiServer)
                    val appId = info.appId.nullToEmpty()

                    // Trial starts are keyed by codeId. The interval check runs before the blank
                    // check, so even an empty codeId is marked for two seconds under the key "".
                    // Its failures go to doOnTrailAppletStartFail, which opens the type-info
                    // screen instead of starting the applet process.
                    if (appType == "trial") {
                        val codeId = info.codeId.nullToEmpty()
                        if (!checkStartAppInterval(context, codeId, null, callback)) {
                            return
                        }
                        if (codeId.isBlank()) {
                            doOnTrailAppletStartFail(
                                context,
                                11008,
                                R.string.fin_applet_loading_failed_tip_without_message,
                                R.string.fin_applet_code_id_is_invalid,
                                isSingleTask,
                                isSingleProcess,
                                callback
                            )
                            return
                        }
                        if (finStore == null) {
                            doOnTrailAppletStartFail(
                                context,
                                11002,
                                R.string.fin_applet_applet_api_server_mismatched_title,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                isSingleTask,
                                isSingleProcess,
                                callback
                            )
                            return
                        }
                        // The manager route starts with the fetched record; the other route checks
                        // the apiUrl and moves the callback from codeId to appId.
                        if (info.isFromManager) {
                            dispatchToTrialFromManager(context, request, info, finStore)
                        } else {
                            dispatchToTrialActivity(context, request, info, finStore)
                        }
                        // Registered under codeId after dispatch; dispatchToTrialActivity moves it
                        // to appId once its fetch succeeds.
                        appletCallbacks[codeId] = callback
                        return
                    }

                    // Review and release starts are keyed by appId and fetched with appId as both
                    // ids; the process starts with the fetched record's info.
                    if (appType == "review" || appType == "release") {
                        if (!checkStartAppInterval(context, null, appId, callback)) {
                            return
                        }
                        if (appId.isBlank()) {
                            doOnAppletStartFail(
                                context,
                                finStore?.getFinStoreConfig(),
                                appId,
                                -1,
                                appType,
                                apiServer,
                                11000,
                                R.string.fin_applet_app_id_is_invalid,
                                isSingleTask,
                                isSingleProcess,
                                callback
                            )
                            return
                        }
                        if (finStore == null) {
                            doOnAppletStartFail(
                                context,
                                null,
                                appId,
                                -1,
                                appType,
                                apiServer,
                                11002,
                                R.string.fin_applet_applet_api_server_mismatched_message,
                                isSingleTask,
                                isSingleProcess,
                                callback
                            )
                            return
                        }
                        finStore.fetchApplet(
                            context,
                            appId,
                            appId,
                            info.sequence.orDefault(-1),
                            info.type,
                            R.string.fin_applet_app_id_is_invalid
                        ) { applet ->
                            val appInfo = applet.toFinAppInfo()
                            appInfo.finStoreConfig = finStore.getFinStoreConfig()
                            AppletProcessStarter.start(
                                context, appInfo,
                                isSingleTask = request.isSingleTask,
                                isSingleProcess = request.isSingleProcess
                            )
                        }
                        appletCallbacks[appId] = callback
                        return
                    }

                    // temporary, remoteDebug and development reach this point and are keyed by
                    // codeId, like trial, but their failures go through doOnAppletStartFail.
                    val codeId = info.codeId.nullToEmpty()
                    if (!checkStartAppInterval(context, codeId, null, callback)) {
                        return
                    }
                    if (codeId.isBlank()) {
                        doOnAppletStartFail(
                            context,
                            finStore?.getFinStoreConfig(),
                            appId,
                            -1,
                            appType,
                            apiServer,
                            11008,
                            R.string.fin_applet_code_id_is_invalid,
                            isSingleTask,
                            isSingleProcess,
                            callback
                        )
                        return
                    }

                    if (finStore == null) {
                        doOnAppletStartFail(
                            context,
                            null,
                            appId,
                            -1,
                            appType,
                            apiServer,
                            11002,
                            R.string.fin_applet_applet_api_server_mismatched_message,
                            isSingleTask,
                            isSingleProcess,
                            callback
                        )
                        return
                    }

                    // The fetch uses appId and codeId together, and failures inside the fetch
                    // report invalid codeId text.
                    finStore.fetchApplet(
                        context,
                        appId,
                        codeId,
                        info.sequence.orDefault(-1),
                        appType,
                        R.string.fin_applet_code_id_is_invalid
                    ) { applet ->
                        val appInfo = applet.toFinAppInfo()
                        appInfo.finStoreConfig = finStore.getFinStoreConfig()
                        AppletProcessStarter.start(
                            context, appInfo,
                            isSingleTask = request.isSingleTask,
                            isSingleProcess = request.isSingleProcess
                        )
                    }
                    appletCallbacks[codeId] = callback
                }
            }
            else -> {
                doOnAppletStartFail(
                    context,
                    null,
                    "",
                    -1,
                    "",
                    "",
                    startInfo.getCode() ?: 9000,
                    startInfo.getMsgRes() ?: R.string.fin_applet_error_code_unknown,
                    isSingleTask,
                    isSingleProcess,
                    callback
                )
            }
        }
    }

    /**
     * Throws UnsupportedOperationException for any package other than the single hard-coded one.
     * It runs only the version check, with no store and no interval check, then overwrites type,
     * path, versions, digest and store config with fixed local-asset values before starting.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo, isSingleTask: Boolean = false, isSingleProcess: Boolean = false, callback: FinCallback<*>?) {
        if (context.packageName != "com.syvonix.finosprite") {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }

        if (!checkBeforeStartApp(
                context,
                appInfo.appId,
                appInfo.sequence,
                "temporary",
                null,
                false,
                false,
                callback
            )
        ) {
            return
        }

        // These fields are set after the check, so a failure report from checkBeforeStartApp sees
        // the caller's original appInfo.
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkVersion = "0.0.0"
        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,
            "localAssetsApplets",
            "localAssetsApplets",
            finAppConfig.apiPrefix,
            finAppConfig.sdkFingerprint,
            "MD5"
        )
        AppletProcessStarter.start(
            context, appInfo,
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess
        )
        appletCallbacks[appInfo.appId] = callback
    }

    /**
     * Has no callback, so a missing store shows up only through the error-carrying process start
     * and the event record. After a successful fetch the process starts with the caller's
     * finAppInfo as given.
     */
    fun startTrialAppDirectly(
        context: Context,
        finAppInfo: FinAppInfo,
        isSingleTask: Boolean,
        isSingleProcess: Boolean
    ) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finStore = finStores.getStore(apiServer)
        if (finStore == null) {
            doOnAppletStartFail(
                context,
                null,
                finAppInfo.appId.nullToEmpty(),
                finAppInfo.sequence.orDefault(-1),
                "trial",
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                null
            )
            return
        }
        finStore.fetchApplet(
            context,
            finAppInfo.appId,
            finAppInfo.codeId,
            finAppInfo.sequence.orDefault(-1),
            "trial",
            R.string.fin_applet_code_id_is_invalid
        ) {
            AppletProcessStarter.start(
                context, finAppInfo,
                isSingleTask = isSingleTask,
                isSingleProcess = isSingleProcess
            )
        }
    }

    private fun dispatchToRemoteWithPreload(context: Context, request: RemoteFinAppletRequest, callback: FinCallback<*>?) {
        val appId = request.appId
        val appletSequence = request.sequence
        // A sequence equal to 0 means release; any other value is reported as review. The type is
        // only used in the failure report below.
        val isRelease = appletSequence.equalsTo(0)
        val appType = if (isRelease) "release" else "review"
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        // An empty apiServer falls back to the first configured store's apiServer, or "" when none
        // exist; getFinStore still uses the default store in that case.
        val apiServer = if (request.apiServer.isEmpty()) finAppConfig.finStoreConfigs.firstOrNull()?.apiServer ?: "" else request.apiServer

        val finStore = getFinStore(request)
        if (finStore != null) {
            val libraryPath = request.offlineLibraryPath
            val appPath = request.offlineAppletPath

            // The caller has already checked that offlineLibraryPath is not empty. After the
            // library loads, the applet is loaded and dispatchToRemote repeats the full remote
            // flow, including its checks.
            finStore.loadOfflineLibrary(context, apiServer, libraryPath!!) {
                finStore.loadOfflineApplet(context, appId, appPath)
                dispatchToRemote(context, request, callback)
            }
        } else {
            doOnAppletStartFail(
                context, null, appId, appletSequence.orDefault(-1), appType,
                apiServer, 11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask, isSingleProcess, callback
            )
        }
    }

    /**
     * 定时检查应用程序更新
     * */
    private fun intervalCheckForUpdates() {
        // Every store in the collection starts its own periodic update check.
        finStores.getAllStores().forEach { it.intervalCheckForUpdates() }
    }

    /**
     * Moves a pending callback from a codeId key to the resolved appId. Example: {"c1": cb} with
     * ("c1", "a1") becomes {"a1": cb}. Equal ids do nothing. A codeId with no entry writes null
     * under appletId and replaces any callback stored there.
     */
    fun updateAppletId(codeId: String, appletId: String) {
        if (codeId != appletId) {
            appletCallbacks[appletId] = appletCallbacks[codeId]
            appletCallbacks.remove(codeId)
        }
    }

    private fun getStoreManager(): DomainCrtStoreManager {
        // Each store getter above calls this, so the store manager instance is requested on every
        // access.
        return DomainCrtStoreManager.getInstance(application, false)
    }

    /**
     * Used for trial starts that did not come from the manager. The process starts with the
     * request's appInfo, not the fetched record. The fetched record's apiUrl must equal the
     * store's apiServer, or the codeId callback is failed with 11002 and no process starts.
     */
    private fun dispatchToTrialActivity(
        context: Context,
        request: DecryptFinAppletRequest,
        startInfo: StartAppletDecryptInfo,
        finStore: AppletStore
    ) {
        val appId = startInfo.appId.nullToEmpty()
        val appInfo = request.toFinAppInfo()
        appInfo.finStoreConfig = finStore.getFinStoreConfig()
        val codeId = startInfo.codeId.nullToEmpty()

        val doOnAppletStartFail: (Int, Int) -> Unit = { errCode, desc ->
            onAppletLoadFail(codeId, errCode, getLocalResString(context, desc))
        }

        // type!! holds because dispatchToDecrypt rejects a blank type before reaching this method.
        finStore.fetchApplet(
            context, appId, codeId,
            startInfo.sequence.orDefault(-1), startInfo.type!!,
            R.string.fin_applet_code_id_is_invalid
        ) { applet ->
            if (applet.apiUrl != appInfo.finStoreConfig.apiServer) {
                doOnAppletStartFail(
                    11002,
                    R.string.fin_applet_applet_api_server_mismatched_message
                )
            } else {
                // The callback key must move to appId before the start, since completions for the
                // started process arrive by appId.
                updateAppletId(codeId, appId)
                AppletProcessStarter.start(
                    context, appInfo,
                    isSingleTask = request.isSingleTask,
                    isSingleProcess = request.isSingleProcess
                )
            }
        }
    }

    /**
     * Trial starts from the manager run with the fetched record's info and the matched store
     * config; the callback stays under codeId.
     */
    private fun dispatchToTrialFromManager(
        context: Context,
        request: DecryptFinAppletRequest,
        startInfo: StartAppletDecryptInfo,
        finStore: AppletStore
    ) {
        val appId = startInfo.appId.nullToEmpty()
        val codeId = startInfo.codeId.nullToEmpty()
        finStore.fetchApplet(
            context, appId, codeId,
            startInfo.sequence.orDefault(-1), startInfo.type!!,
            R.string.fin_applet_code_id_is_invalid
        ) { applet ->
            val appInfo = applet.toFinAppInfo()
            appInfo.finStoreConfig = finStore.getFinStoreConfig()
            AppletProcessStarter.start(
                context, appInfo,
                isSingleTask = request.isSingleTask,
                isSingleProcess = request.isSingleProcess
            )
        }
    }

    /**
     * Common failure path. The callback gets the error first. The applet process is still started
     * with an Error so the failure can be shown, and a release start is recorded as failed.
     */
    private fun doOnAppletStartFail(
        context: Context,
        finStoreConfig: FinStoreConfig?,
        appletId: String,
        appletSequence: Int,
        appType: String,
        apiUrl: String,
        errCode: Int,
        desc: Int,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?
    ) {
        val errMsg = getLocalResString(
            context,
            desc
        ).replace(finAppConfig.appletText)
        callback?.onError(errCode, errMsg)

        val appInfo = FinAppInfo()
        // A blank id is shown as "undefined"; the event below still records the original blank id.
        appInfo.appId = if (appletId.isBlank()) "undefined" else appletId
        appInfo.appType = appType
        appInfo.sequence = appletSequence
        // Without a store config a placeholder is built that holds apiUrl as both of its first two
        // non-empty fields.
        appInfo.finStoreConfig = finStoreConfig
            ?: FinStoreConfig("", "", apiUrl, apiUrl, "", "", "", false)
        AppletProcessStarter.start(
            context, appInfo,
            error = Error(errCode, "", errMsg),
            isSingleTask = isSingleTask,
            isSingleProcess = isSingleProcess
        )

        recordAppletStartFailEvent(appletId, appletSequence.orDefault(-1), appType, apiUrl, errMsg)
    }

    /**
     * Failure path for trial starts only. Title and message come from context.getString with the
     * applet wording substituted. It opens the type-info screen for "trial" and shows the error
     * there; no applet process starts and no event is recorded.
     */
    private fun doOnTrailAppletStartFail(
        context: Context,
        errCode: Int,
        titleRes: Int,
        messageRes: Int,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?
    ) {
        val title = context.getString(titleRes).replace(finAppConfig.appletText)
        val message = context.getString(messageRes).replace(finAppConfig.appletText)
        callback?.onError(errCode, message)
        FinAppletTypeInfoActivity.start(context, "trial", isSingleTask, isSingleProcess)
        FinAppletTypeInfoActivity.showError(context, Error(errCode, title, message))
    }

    /**
     * Records only release starts, marked as unsuccessful, with empty strings for the unused
     * fields and the current time in milliseconds.
     */
    private fun recordAppletStartFailEvent(appletId: String, appletSequence: Int, appType: String, apiUrl: String, errMsg: String) {
        if (appType == "release") {
            eventRecorder.recordAppletStartEvent(
                appletId,
                "",
                appletSequence,
                false,
                "",
                "",
                apiUrl,
                errMsg,
                System.currentTimeMillis()
            )
        }
    }

    companion object {
        /**
         * Log tag for every FLog call in this class.
         */
        private const val TAG = "FinAppManager"
    }
}
