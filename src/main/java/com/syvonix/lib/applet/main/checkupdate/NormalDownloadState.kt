/*
 * Loads an applet over the network when the host activity prepares. It first checks connectivity,
 * then builds a LoadTask from three parts: a fetcher for applet metadata, a downloader for the
 * package, and either framework info read from disk or a task that fetches the framework. A
 * completion callback is attached last. The shared appInfo is filled in stages: first by the fetch
 * result, then by the framework fetch, then by onLoaded, which finally picks how to start the
 * applet. Every failure is reported through showErrorDialog or showError, and the matching
 * LoadResult carries the ApiError.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.main.load.LoadTask
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppFileUtils
import java.io.File
import java.util.concurrent.CountDownLatch

internal class NormalDownloadState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletLauncher(activity, appInfo, finAppletEventCallback) {

    companion object {
        private const val TAG = "NormalDownloadState"
    }

    /**
     * With no network it shows error 10001 and returns before any LoadTask is built, so nothing is
     * fetched or downloaded.
     */
    private fun getContextApplication() {
        // 如果网络不通，直接给出提示
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val string = activity.getString(R.string.fin_applet_network_cannot_connect)
            val text = AppletTextUtils.replaceAppletText(string, finAppConfig.appletText)
            showErrorDialog(
                10001,
                "",
                text
            )
            return
        }

        // Null appId or appType is sent to the fetch as an empty string rather than null.
        val appId = appInfo.appId ?: ""
        val appType = appInfo.appType ?: ""
        // sequence and the gray configs are captured here, before the fetch; appInfo.sequence is
        // overwritten later with the server's value.
        val sequence = appInfo.sequence
        val grayAppletVersionConfigs = appInfo.grayAppletVersionConfigs
        val loadTask = LoadTask()
            .withFetcher(object : LoadTask.Fetcher<FinApplet, ApiError> {
                override fun load(onSuccess: (FinApplet) -> Unit, onFailure: (ApiError) -> Unit) {
                    eventCallback.sendEvent("get_applet_info_start", true)

                    // Both the success and error lambdas end by calling onSuccess or onFailure, so
                    // the LoadTask gets exactly one outcome per fetch.
                    finAppInfoManager.fetchAppletByVersion(
                        AppInfoTypeChecker.isNeedUpdate(appInfo), appId, appType,
                        sequence, null, grayAppletVersionConfigs,
                        appInfo.startParams, appInfo.extraData,
                        { result ->
                            FLog.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                            eventCallback.sendEvent("get_applet_info_done", true)

                            // The server id wins, but the requested appId is kept as the fallback
                            // through AppletTextUtils.orDefault.
                            appInfo.appId = AppletTextUtils.orDefault(result.id, appId)
                            appInfo.codeId = result.codeId
                            appInfo.userId = result.developer
                            appInfo.developerStatus = result.developerStatus
                            appInfo.appAvatar = result.icon
                            appInfo.appDescription = result.description
                            appInfo.coreDescription = result.coreDescription
                            appInfo.appTitle = result.name
                            appInfo.appThumbnail = result.thumbnail
                            appInfo.appVersion = result.version
                            appInfo.appVersionDescription = result.versionDescription
                            appInfo.sequence = result.sequence
                            appInfo.grayVersion = result.inGrayRelease
                            appInfo.groupId = result.groupId
                            appInfo.groupName = result.groupName
                            appInfo.info = result.info
                            appInfo.frameworkVersion = result.frameworkVersion
                            appInfo.createdBy = result.createdBy
                            appInfo.createdTime = result.createdTime
                            appInfo.md5 = result.fileMd5
                            appInfo.packages = result.packages
                            appInfo.wechatLoginInfo = result.wechatLoginInfo
                            appInfo.appTag = result.appTag
                            appInfo.privacySettingType = result.privacySettingType
                            appInfo.projectType = result.projectType
                            appInfo.packageConfig = result.packageConfig
                            appInfo.extraData = result.extraData
                            appInfo.ftpkgUrl = result.ftpkgUrl
                            appInfo.ftpkgSha256 = result.ftpkgSha256
                            appInfo.preFetchUrl = result.preFetchUrl
                            appInfo.backgroundFetchUrl = result.backgroundFetchUrl

                            // Called with true right after the metadata arrives, before the
                            // package download finishes. onLoaded later calls it again with false.
                            launchApplet(appInfo, true)

                            // The isNeedCrt flag decides between fetching and clearing domain
                            // certificates for the returned groupId.
                            if (result.isNeedCrt) {
                                fetchDomainCrts(result.groupId)
                            } else {
                                clearDomainCrts(result.groupId)
                            }

                            onSuccess(result)
                        },
                        { error ->
                            showErrorDialog(
                                error.getErrorLocalCode(activity),
                                error.getErrorTitle(
                                    activity
                                ),
                                error.getErrorMsg(activity)
                            )
                            onFailure(error)
                        })
                }
            })
            .withDownloader(object : LoadTask.DownloadTask {
                override fun download(
                    params: FinApplet,
                    appletDownloadResult: LoadTask.AppletDownloadResult,
                    cd: CountDownLatch
                ) {
                    // The package is downloaded against appInfo.frameworkVersion as it stands at
                    // this moment. That value may already have been replaced by the fetch result,
                    // or it may be empty if null.
                    downloader.downloadAppletPackage(
                        skipRecord = false,
                        finApplet = params,
                        frameworkVersion = appInfo.frameworkVersion ?: "",
                        callback = object : FinSimpleCallback<File>() {
                            override fun onSuccess(result: File) {
                                eventCallback.sendEvent(
                                    "download_applet_done",
                                    true,
                                    mapOf("packageSize" to result.length())
                                )
                                // This downloader always reports fromCache as false, so results it
                                // produces take the non-cache branch in onLoaded.
                                appletDownloadResult.onResult(
                                    LoadResult(
                                        LoadTask.DownloadStats(
                                            false,
                                            result
                                        ), null
                                    )
                                )
                                // Each path through the callback counts the latch down exactly
                                // once. Without that, a thread awaiting the CountDownLatch would
                                // block indefinitely.
                                cd.countDown()
                            }

                            override fun onError(i: Int, s: String?) {
                                FLog.d(TAG, "ParallelGetter.DownloadAppletTask onFailure $s")
                                // A null message yields no ApiError. For example, onError(500,
                                // null) shows local code 9000 with an empty title and message, and
                                // hands LoadResult(null, null) onward.
                                val err = s?.let { ApiError.withError(it, i) }
                                val localCode = err?.getErrorLocalCode(activity)
                                    ?: 9000
                                showError(
                                    localCode, err?.getErrorTitle(activity)
                                        ?: "", err?.getErrorMsg(activity) ?: ""
                                )
                                // The result is delivered before the latch is released, so a
                                // waiter that wakes on the latch already sees the result.
                                appletDownloadResult.onResult(LoadResult(null, err))
                                cd.countDown()
                            }
                        })
                    eventCallback.sendEvent("download_applet_start", true)
                }
            })
        // The framework on disk is reused only when the applet needs no update, it is not
        // force-updated, the file exists, parses as FrameworkInfo and passes the store's version
        // check. In any other case the framework is fetched.
        var isValid = false
        var frameworkInfo: FrameworkInfo? = null
        if (!appInfo.isForceUpdate && !AppInfoTypeChecker.isNeedUpdate(appInfo)) {
            val frameworkFile =
                AppFileUtils.getFrameworkFile(activity, container.frameworkPath)
            if (frameworkFile.exists()) {
                try {
                    val frameworkJson = frameworkFile.readText()
                    // A read, parse or version-check exception leaves isValid false, which routes
                    // loading to the framework fetch task.
                    frameworkInfo = getGSon().fromJson(frameworkJson, FrameworkInfo::class.java)
                    isValid = AppFileUtils.checkFrameworkVersion(
                        activity,
                        finStoreConfig.storeName,
                        frameworkInfo.version
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // A force update always clears isValid, which guarantees the framework fetch path.
        if (appInfo.isForceUpdate) {
            isValid = false
        }

        // Both conditions are required. A parsed frameworkInfo whose version check failed is still
        // discarded.
        if (frameworkInfo != null && isValid) {
            loadTask.withFrameworkInfo(frameworkInfo)
        } else {
            loadTask.withFrameworkTask(object : LoadTask.FrameworkTask<FinApplet> {
                override fun fetch(
                    params: FinApplet,
                    frameworkCallback: LoadTask.FrameworkCallback,
                    cd: CountDownLatch
                ) {
                    // On success the fetched version is written into appInfo before the callback
                    // fires, so onLoaded and later steps see it.
                    frameworkManager.fetchFramework(params, finStoreConfig, true, appInfo.extraData, { info ->
                        appInfo.frameworkVersion = info.version
                        frameworkCallback.onSuccess(LoadResult(info, null))
                        cd.countDown()
                    }, { message, errorCode ->
                        val error = ApiError.withError(message, errorCode)
                        showErrorDialog(
                            error.getErrorLocalCode(activity),
                            error.getErrorTitle(activity),
                            error.getErrorMsg(activity)
                        )
                        // The failure is signalled after the error dialog has been shown, and the
                        // latch is released on this path too.
                        frameworkCallback.onFailure(LoadResult(null, error))
                        cd.countDown()
                    })
                }
            })
        }

        loadTask.withCallback(object : LoadTask.LoadCallback {
            override fun onAppletException(apiError: ApiError) {
                FLog.d(TAG, "onGetAppletException $apiError")
                // Applet errors go through showError, while framework errors go through
                // showErrorDialog.
                showError(
                    apiError.getErrorLocalCode(activity),
                    apiError.getErrorTitle(activity),
                    apiError.getErrorMsg(activity)
                )
            }

            override fun onFrameworkException(apiError: ApiError) {
                FLog.d(TAG, "onGetFrameworkException $apiError")
                showErrorDialog(
                    apiError.getErrorLocalCode(activity),
                    apiError.getErrorTitle(activity),
                    apiError.getErrorMsg(activity)
                )
            }

            // Runs once the applet, the framework info and the download stats are all available.
            override fun onLoaded(applet: FinApplet, info: FrameworkInfo?, stats: LoadTask.DownloadStats) {
                // Offline web applets always get framework version 0.0.0. Otherwise the version
                // comes from info and becomes null when info is null.
                if (appInfo.isOfflineWeb) {
                    appInfo.frameworkVersion = "0.0.0"
                } else {
                    appInfo.frameworkVersion = info?.version
                }
                // The applet record is synced to the resolved framework version before it is
                // started.
                applet.frameworkVersion = appInfo.frameworkVersion
                val file = stats.file
                // The package path is updated only when the stats carry a file. A null file leaves
                // the existing applet.path and appInfo.appPath untouched.
                if (file != null) {
                    applet.path = file.absolutePath
                    appInfo.appPath = applet.path
                }
                // A cached package is started through startAppletWithCallback. A fresh download is
                // first decorated, then passed to launchApplet with false and to openApplet.
                if (stats.fromCache) {
                    startAppletWithCallback(appInfo, applet)
                } else {
                    decorateApplet(applet)
                    launchApplet(appInfo, false)
                    openApplet(appInfo)
                }
                // startApplet runs in both branches, after the branch-specific steps.
                startApplet(applet)
            }
        })
    }

    /**
     * The superclass preparation runs before the network check and the load chain start.
     */
    override fun onPrepare() {
        super.onPrepare()
        getContextApplication()
    }

}
