/*
 * Loads an applet whose details come from the server. After the network check,
 * getContextApplication resolves the app id, then fetches the applet info. It copies every
 * returned field onto appInfo and calls launchApplet. It then looks up the framework version, or
 * skips that lookup for offline web, and hands the result to prepareApplet. Certificates are
 * fetched or cleared per group. prepareApplet downloads the package when appInfo lists none and
 * launches again after the download; otherwise it starts the applet through
 * startAppletWithCallback.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import java.io.File

class RemoteAppletLoader(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletLauncher(activity, appInfo, finAppletEventCallback) {

    private fun getContextApplication() {
        // Same offline check as the cached loader: code 10001, empty title, formatted message.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val msg = activity.getString(R.string.fin_applet_network_cannot_connect)
            showErrorDialog(
                10001,
                "",
                AppletTextUtils.formatAppletText(msg, finAppConfig.appletText)
            )
            return
        }

        // Null ids and fields become empty strings before they are resolved or sent.
        val appId = appInfo.appId ?: ""
        val codeId = appInfo.codeId ?: ""
        // appInfo.appId is set from resolveId(appId, codeId) before the request, but the request
        // id uses resolveId(codeId, id), with the arguments the other way round.
        var id = AppletTextUtils.resolveId(appId, codeId)
        appInfo.appId = id
        val appType = appInfo.appType ?: ""
        val cryptInfo = appInfo.cryptInfo ?: ""

        // The start and done events bracket the info fetch; on failure only the start event is
        // sent.
        eventCallback.sendEvent("get_applet_info_start", true)
        finAppInfoManager.fetchAppletInfo(AppletTextUtils.resolveId(codeId, id), appInfo.sequence, appType, cryptInfo, null, {
            eventCallback.sendEvent("get_applet_info_done", true)

            // A blank server id falls back to the locally resolved id, which is then written back
            // to appInfo.
            if (it.id.isNullOrBlank())
                it.id = id
            id = it.id
            appInfo.appId = id
            // The server codeId goes first here and the caller's codeId is the second argument.
            appInfo.codeId = AppletTextUtils.resolveId(it.codeId, codeId)
            // From here every server field overwrites appInfo; later steps read packages and
            // frameworkVersion from these copies.
            appInfo.userId = it.developer
            appInfo.developerStatus = it.developerStatus
            appInfo.appAvatar = it.icon
            appInfo.appDescription = it.description
            appInfo.coreDescription = it.coreDescription
            appInfo.appTitle = it.name
            appInfo.appThumbnail = it.thumbnail
            appInfo.appVersion = it.version
            appInfo.appVersionDescription = it.versionDescription
            appInfo.sequence = it.sequence
            appInfo.grayVersion = it.inGrayRelease
            appInfo.groupId = it.groupId
            appInfo.groupName = it.groupName
            appInfo.info = it.info
            appInfo.frameworkVersion = it.frameworkVersion
            appInfo.createdBy = it.createdBy
            appInfo.createdTime = it.createdTime
            appInfo.md5 = it.fileMd5
            appInfo.packages = it.packages
            appInfo.wechatLoginInfo = it.wechatLoginInfo
            appInfo.appTag = it.appTag
            appInfo.privacySettingType = it.privacySettingType
            appInfo.projectType = it.projectType
            appInfo.packageConfig = it.packageConfig
            appInfo.ftpkgUrl = it.ftpkgUrl
            appInfo.ftpkgSha256 = it.ftpkgSha256
            appInfo.preFetchUrl = it.preFetchUrl
            appInfo.backgroundFetchUrl = it.backgroundFetchUrl

            // This checks the appId captured before the fetch, so updateAppletId runs only when
            // the caller gave no appId.
            if (appId.isBlank()) {
                updateAppletId(codeId, id)
            }

            // launchApplet runs here with true, before the framework lookup and any download.
            launchApplet(appInfo, true)

            if (appInfo.isOfflineWeb) {
                prepareApplet(it, "")
                return@fetchAppletInfo
            }

            // The framework failure shows a dialog with failureInfo as both title and message.
            frameworkManager.getFrameworkInfo(it, finStoreConfig, true, { frameworkInfo ->
                prepareApplet(it, frameworkInfo.version)
            }) { failureInfo, code ->
                showErrorDialog(code, failureInfo, failureInfo)
            }

            // This runs after getFrameworkInfo is called, not inside its callbacks; it does not
            // run for offline web applets because of the early return.
            if (it.isNeedCrt) {
                fetchDomainCrts(it.groupId)
            } else {
                clearDomainCrts(it.groupId)
            }
        }) {
            // Fetch failures take their code, title and message from the error object, resolved
            // against the activity.
            showErrorDialog(it.getErrorLocalCode(activity), it.getErrorTitle(activity), it.getErrorMsg(activity))
        }
    }

    override fun launch() {
        super.launch()

        getContextApplication()
    }

    private fun prepareApplet(applet: FinApplet, frameworkVersion: String) {

        // For offline web the empty version passed in is replaced with 0.0.0.
        if (appInfo.isOfflineWeb) {
            appInfo.frameworkVersion = "0.0.0"
        } else {
            appInfo.frameworkVersion = frameworkVersion
        }
        applet.frameworkVersion = appInfo.frameworkVersion

        if (appInfo.packages.isNullOrEmpty()) {
            eventCallback.sendEvent("download_applet_start", true)
            // This uses appInfo.frameworkVersion, so an offline web applet downloads with 0.0.0.
            downloader.downloadAppletPackage(false, applet, appInfo.frameworkVersion.orEmpty(), object : FinSimpleCallback<File>() {
                override fun onError(code: Int, error: String?) {
                    showError(code, error.orEmpty(), error.orEmpty())
                }

                override fun onSuccess(result: File) {
                    eventCallback.sendEvent("download_applet_done", true, mapOf("packageSize" to result.length()))

                    applet.path = result.absolutePath
                    // The path is assigned before decorateApplet and before it is copied to
                    // appPath.
                    decorateApplet(applet)

                    appInfo.appPath = applet.path

                    // launchApplet runs a second time, now with false, once the package path is
                    // known.
                    launchApplet(appInfo, false)

                    openApplet(appInfo)

                    startApplet(applet)
                }
            })
        } else {
            // There is no launchApplet call on this path, because getContextApplication has
            // already made one.
            startAppletWithCallback(appInfo, applet)

            startApplet(applet)
        }
    }

    companion object

}
