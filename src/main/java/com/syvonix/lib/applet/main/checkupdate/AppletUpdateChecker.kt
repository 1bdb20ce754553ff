/*
 * Re-checks an applet that is already stored locally against the server once the home activity is
 * shown, and decides whether the local copy is out of date. After a 1500 ms delay it fetches fresh
 * applet info and compares versions, sequences and package hashes with the local FinApplet. It
 * then starts the applet straight away, with a reload flag that is set when an update is due. Next
 * it either downloads one whole package or loads per-package files through the framework manager,
 * copies the downloaded record into local and refreshes certificate handling. The local FinApplet
 * is shared mutable state: most steps write to it, and decorateApplet is re-run after each change.
 */
package com.syvonix.lib.applet.main.checkupdate

import android.text.TextUtils
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.equalsTo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.io.File

/**
 * Update path of AppletLauncher for an applet that is already installed; local is read for the
 * comparison and later overwritten with the server record once a download succeeds.
 */
class AppletUpdateChecker(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    private val local: FinApplet,
    finAppletEventCallback: AppletEventCallback,
) : AppletLauncher(activity, appInfo, finAppletEventCallback){

    companion object {
        private const val TAG = "CheckUpdateState"
    }

    /**
     * Hands the app info to the container and makes the splash visible; it is called after every
     * successful apply, for both full and per-package downloads.
     */
    override fun openApplet(finAppInfo: FinAppInfo) {
        container.startApp(finAppInfo)
        state.setSplashVisible(true)
    }

    /**
     * Errors from this checker go to the state with the first flag set to true, and the message is
     * passed through unchanged.
     */
    override fun showError(code: Int, title: String, message: String) {
        state.reportError(true, code, title, message)
    }

    /**
     * The check begins only after the base class has handled onShow.
     */
    override fun onShow() {
        super.onShow()
        startContinue()
    }

    /**
     * Runs the whole check through the main thread handler after 1500 ms. requestType is copied
     * onto local first, so the record handed to the fetch already carries it.
     */
    private fun startContinue() {
        FLog.d(TAG, "checkUpdate start")
        local.requestType = appInfo.requestType
        val mainHandler = MainThreadHandler.getInstance()

        mainHandler.postDelayed({
            eventCallback.sendEvent("get_applet_info_start", false)
            fetchAppletInfo({ result ->
                FLog.d(TAG, "startAppThenCheckUpdate getAppletInfo onSuccess")
                eventCallback.sendEvent("get_applet_info_done", false)
                // Server info replaces the info on both the app info and the local record before
                // the comparison, so decorateApplet sees it.
                appInfo.info = result.info
                local.info = result.info
                decorateApplet(local)
                // newVersion is true when any test differs, and every branch compares version and
                // sequence. Example: local has no packages, subpackage mode is on, version and
                // sequence match, ftpkgSha256 differs and fileMd5 matches. The last test is then
                // false, so no update is made, because both hashes must differ.
                val newVersion = if (local.packages.isNullOrEmpty()) {
                    if (AppletCacheManager.isSubpackage(appInfo.appId)) {
                        result.packages.isNullOrEmpty().not() ||
                                local.version != result.version ||
                                local.sequence != result.sequence || ((local.ftpkgSha256
                            ?: "") != result.ftpkgSha256 &&
                                (local.fileMd5 ?: "") != result.fileMd5)
                    } else {
                        // Whole-package mode also recomputes the MD5 of the file at local.path. A
                        // file on disk whose MD5 no longer equals local.fileMd5 therefore counts
                        // as a new version even when every server field matches.
                        result.packages.isNullOrEmpty().not() ||
                                local.version != result.version ||
                                local.sequence != result.sequence ||
                                (local.fileMd5 ?: "") != result.fileMd5 ||
                                local.fileMd5 != FileUtils.getFileMd5(File(local.path))
                    }
                } else {
                    //分包
                    if (AppletCacheManager.isSubpackage(appInfo.appId)) {
                        // When local has packages, an empty server package list counts as new.
                        // Each server package is matched by name, and a name that is absent
                        // locally yields null, which differs from any non-null server ftpkgSha256.
                        result.packages.isNullOrEmpty() || local.version != result.version || local.sequence != result.sequence || (local.fileMd5 ?: "") != result.fileMd5 || result.packages.any {
                            it.ftpkgSha256 != local.packages.firstOrNull { packageInfo ->
                                packageInfo.name == it.name
                            }?.ftpkgSha256
                        }
                    } else {
                        result.packages.isNullOrEmpty() || local.version != result.version || local.sequence != result.sequence || (local.fileMd5 ?: "") != result.fileMd5 || result.packages.any {
                            // Same rule as the subpackage branch, but packages are compared by
                            // fileMd5 instead of ftpkgSha256.
                            it.fileMd5 != local.packages.firstOrNull { packageInfo ->
                                packageInfo.name == it.name
                            }?.fileMd5
                        }
                    }
                }
                // The server hashcode is stored here only when no update is due; on an update,
                // copyAppletInfo takes it from the downloaded record.
                if (!result.hashcode.isNullOrEmpty() && !newVersion) {
                    local.hashcode = result.hashcode
                }
                // The applet starts now with the current local files; reload equals newVersion and
                // is passed to state.setLoadState through the startApplet callback.
                if (newVersion) {
                    startAppletAndReload(appInfo, true)
                } else {
                    FLog.d(TAG, "The applet already exists, it does not need to be updated")
                    startAppletAndReload(appInfo, false)
                }
                //离线WEB
                if (appInfo.isOfflineWeb) {
                    //小程序有新版本 -> 整体下载
                    if (newVersion) downloadApplet(
                        true,
                        result,
                        null
                    )
                    //更新 domain crt
                    if (result.isNeedCrt) fetchDomainCrts(result.groupId) else clearDomainCrts(
                        result.groupId
                    )
                } else {
                    // Applets that are not offline web need the framework first, because its
                    // version is passed to the downloads and stored on local. A framework failure
                    // is only logged, so no download or certificate step follows it.
                    frameworkManager.loadApplet(
                        result, finStoreConfig, false, appInfo.extraData,
                        { frameworkInfo ->
                            val frameworkVersion = frameworkInfo.version
                            // An update with no server packages downloads one whole package;
                            // otherwise each subpackage is loaded, and the applet is opened
                            // without applyApplet.
                            if (newVersion) {
                                if (result.packages.isNullOrEmpty()) {
                                    downloadApplet(
                                        true, result, frameworkVersion
                                    )
                                } else {
                                    //下载分包
                                    loadAppletPackage(
                                        true,
                                        frameworkVersion,
                                        result,
                                        appInfo.startParams,
                                        object : FinSimpleCallback<File>() {
                                            // The message goes in as title and the framework
                                            // version as the third argument, which
                                            // handleAppletError passes to syncDomainCrts.
                                            override fun onError(code: Int, message: String?) {
                                                FLog.d(
                                                    TAG,
                                                    "Pre downloadSubpackage onError $code, $message"
                                                )
                                                handleAppletError(
                                                    code,
                                                    message.orEmpty(),
                                                    frameworkVersion
                                                )
                                            }

                                            override fun onSuccess(file: File) {
                                                FLog.d(
                                                    TAG,
                                                    "Pre downloadSubpackage onSuccess"
                                                )
                                                // file is null, so the record keeps the path that
                                                // came with result, and launch is false, so
                                                // applyApplet is not called.
                                                applyDownloadedApplet(result, null, frameworkVersion, false)
                                                syncDomainCrts(frameworkVersion)
                                            }
                                        })
                                }
                            } else {
                                //生成pkg文件
                                if (local.frameworkVersion != frameworkVersion && AppletCacheManager.isSubpackage(
                                        appInfo.appId
                                    )
                                ) {
                                    // When the framework changed but the applet did not, each
                                    // package file that exists is copied into the pack directory
                                    // for the new framework version, named name plus
                                    // PACKAGE_SUFFIX. Packages missing from storage are skipped.
                                    appInfo.packages.forEach {
                                        //获取主包
                                        val mainPackageFile =
                                            storage.packageManager().packageFile(it.name)
                                        if (mainPackageFile.exists()) {
                                            val newPackFile = AppFileUtils.getPackFile(
                                                context,
                                                local.finStoreName,
                                                frameworkVersion,
                                                appInfo.appId
                                            )
                                            val newMainPackagePath =
                                                "${newPackFile.absolutePath}${File.separator}${it.name}${AppFileUtils.PACKAGE_SUFFIX}"
                                            FileUtils.copyFile(
                                                mainPackageFile.absolutePath,
                                                newMainPackagePath
                                            )
                                        }
                                    }
                                }
                                // Writes the new framework version to local only when it differs.
                                syncDomainCrts(frameworkVersion)
                            }
                            // Runs after either branch: certificates for the group are fetched
                            // when the server marks them as needed and cleared otherwise.
                            if (result.isNeedCrt) fetchDomainCrts(result.groupId) else clearDomainCrts(
                                result.groupId
                            )
                        },
                        { failureInfo, code -> FLog.d(TAG, "getFramework failed : $failureInfo $code") }
                )
                }
            },
            {
                // Beyond this log line, a fetch error only leads to a dialog in the cases that
                // handleGetAppletInfoError accepts.
                FLog.e(TAG, "startAppThenCheckUpdate getAppletInfo error : ${it.error}")
                handleGetAppletInfoError(it)
            })
        }, 1500L)
    }

    /**
     * Chooses the request by type. Release, review and debug are looked up by version together
     * with the local record and gray configs. Any other type, including a null type mapped to an
     * empty string, is looked up by codeId and cryptInfo.
     */
    private fun fetchAppletInfo(
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        val appType = appInfo.appType ?: ""

        if (appType == FinAppletType.RELEASE.value ||
            appType == FinAppletType.REVIEW.value ||
            AppInfoTypeChecker.isDebugVersion(appInfo)
        ) {
            finAppInfoManager.fetchAppletByVersion(
                AppInfoTypeChecker.isDebugVersion(appInfo), appInfo.appId ?: "", appType,
                appInfo.sequence, local, appInfo.grayAppletVersionConfigs, appInfo.startParams, appInfo.extraData, onSuccess, onError
            )
        } else {
            finAppInfoManager.fetchAppletInfo(
                appInfo.codeId ?: "", appInfo.sequence, appType, appInfo.cryptInfo ?: "", null, onSuccess, onError
            )
        }
    }

    /**
     * Downloads one full package; force is passed to the downloader unchanged, and a null
     * frameworkVersion is sent as an empty string.
     */
    private fun downloadApplet(
        force: Boolean,
        applet: FinApplet,
        frameworkVersion: String?
    ) {
        eventCallback.sendEvent("download_applet_start", false)
        downloader.downloadAppletPackage(force, applet, frameworkVersion.orEmpty(),
            object : FinSimpleCallback<File>() {

                override fun onSuccess(result: File) {

                    eventCallback.sendEvent(
                        "download_applet_done",
                        false,
                        mapOf(
                            "packageSize" to result.length()
                        )
                    )

                    FLog.d(TAG, "startAppThenCheckUpdate downloadApplet onSuccess")

                    // For applets that are not offline web, a non-empty ftpkgUrl turns subpackage
                    // mode on for this appId and an empty one turns it off; isSubpackage reads
                    // this flag in the next comparison.
                    if (!appInfo.isOfflineWeb) {
                        if (!TextUtils.isEmpty(applet.ftpkgUrl)) {
                            AppletCacheManager.setSubpackageEnabled(appInfo.appId, true)
                        } else {
                            AppletCacheManager.setSubpackageEnabled(appInfo.appId, false)
                        }
                    }
                    // The downloaded file's path is stored and launch is true, so applyApplet runs
                    // after the applet opens.
                    applyDownloadedApplet(applet, result, frameworkVersion, true)
                }

                override fun onError(code: Int, message: String?) {
                    handleAppletError(code, message.orEmpty(), frameworkVersion)
                }
            })

    }

    /**
     * Stamps the downloaded record, copies it into local and then opens the applet. A null
     * frameworkVersion or file leaves that field on downloaded as it was.
     */
    private fun applyDownloadedApplet(
        downloaded: FinApplet, file: File?, frameworkVersion: String?, launch: Boolean
    ) {
        frameworkVersion?.let { downloaded.frameworkVersion = it }
        downloaded.timeLastUsed = System.currentTimeMillis()
        file?.let { downloaded.path = it.absolutePath }
        // The copy must come before applyApplet so that applyApplet receives the updated local.
        copyAppletInfo(downloaded)
        openApplet(appInfo)
        if (launch) {
            applyApplet(local)
        }
    }

    /**
     * The callback passed to startApplet sets the load state with reload as given.
     */
    private fun startAppletAndReload(info: FinAppInfo, reload: Boolean) {
        startApplet(info) {
            state.setLoadState(true, reload)
        }
    }

    /**
     * Overwrites local with the server record field by field, then re-decorates it.
     */
    private fun copyAppletInfo(source: FinApplet) {
        this.local.requestType = source.requestType
        this.local.id = source.id
        this.local.description = source.description
        this.local.coreDescription = source.coreDescription
        this.local.appletType = source.appletType
        this.local.developer = source.developer
        this.local.developerStatus = source.developerStatus
        this.local.groupId = source.groupId
        this.local.groupName = source.groupName
        this.local.icon = source.icon
        this.local.info = source.info
        this.local.name = source.name
        this.local.thumbnail = source.thumbnail
        this.local.timeLastUsed = source.timeLastUsed
        this.local.url = source.url
        // timeLastUsed is written twice; this second write wins, so the time of copying is kept.
        this.local.timeLastUsed = System.currentTimeMillis()
        this.local.version = source.version
        this.local.versionDescription = source.versionDescription
        this.local.sequence = source.sequence
        // A null fileMd5 becomes an empty string, which matches the null-to-empty comparisons in
        // startContinue.
        this.local.fileMd5 = source.fileMd5 ?: ""
        this.local.apiUrl = source.apiUrl
        // Offline-web applets keep their existing frameworkVersion.
        if (!appInfo.isOfflineWeb) {
            this.local.frameworkVersion = source.frameworkVersion
        }
        this.local.inGrayRelease = source.inGrayRelease
        this.local.path = source.path
        this.local.isNeedCrt = source.isNeedCrt
        this.local.packages = source.packages
        this.local.createdBy = source.createdBy
        this.local.createdTime = source.createdTime
        this.local.wechatLoginInfo = source.wechatLoginInfo
        this.local.appTag = source.appTag
        this.local.privacySettingType = source.privacySettingType
        this.local.projectType = source.projectType
        this.local.packageConfig = source.packageConfig
        this.local.extraData = source.extraData
        this.local.ftpkgSha256 = source.ftpkgSha256
        this.local.ftpkgUrl = source.ftpkgUrl
        this.local.preFetchUrl = source.preFetchUrl
        this.local.backgroundFetchUrl = source.backgroundFetchUrl
        // An empty server hashcode does not erase the stored one.
        if (!source.hashcode.isNullOrEmpty()) {
            this.local.hashcode = source.hashcode
        }
        decorateApplet(local)
    }

    /**
     * A non-null third argument is treated as a framework version and written to local. The error
     * then shows title as both its title and its message.
     */
    private fun handleAppletError(code: Int, title: String, message: String?) {
        message?.let {
            syncDomainCrts(it)
        }
        showError(code, title, title)
    }

    /**
     * Shows a result dialog only when the local code needs an alert and errorCode equalsTo 4 or 5;
     * any other error has no effect beyond the log.
     */
    private fun handleGetAppletInfoError(error: ApiError) {
        val code = error.getErrorLocalCode(context)
        if (ApiError.isNeedAlert(code) && (error.errorCode.equalsTo(4) || error.errorCode.equalsTo(5))) {
            showErrorDialog2(
                code,
                error.getErrorTitle(context),
                error.getErrorMsg(context)
            )
        }
    }

    /**
     * Reports through reportResult rather than reportError, with the first flag set to true.
     */
    private fun showErrorDialog2(code: Int, title: String, message: String) {
        state.reportResult(
            true, code, title, message
        )
    }

    /**
     * Only updates local.frameworkVersion and re-runs decorateApplet when the version changed, so
     * a repeated call with the same version does nothing.
     */
    private fun syncDomainCrts(frameworkVersion: String) {
        if (local.frameworkVersion != frameworkVersion) {
            local.frameworkVersion = frameworkVersion
            decorateApplet(local)
        }
    }


}
