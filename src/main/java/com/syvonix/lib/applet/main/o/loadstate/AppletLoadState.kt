/*
 * Copies a stored applet record into the launch info, then starts the applet once its framework is
 * available. start runs the base setup and then loadApplet. loadApplet syncs fields and decides
 * whether the framework must be downloaded. It launches through startApplet, which clears the
 * loading state and hides the splash when launchApplet calls back. Offline web applets skip the
 * framework check, and a failed download shows an error dialog instead of launching.
 * decorateApplet is called after downloadFramework returns, not from its callbacks.
 */
package com.syvonix.lib.applet.main.o.loadstate

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.checkupdate.AppletLauncher
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.AppFileUtils

internal class AppletLoadState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    private val applet: FinApplet,
    finAppletEventCallback: AppletEventCallback
) : AppletLauncher(activity, appInfo, finAppletEventCallback) {

    /**
     * The block given to launchApplet turns off both load-state flags and hides the splash, and
     * runs only when launchApplet invokes it.
     */
    private fun startApplet(finAppInfo: FinAppInfo) {
        launchApplet(finAppInfo) {
            appletHandler.apply {
                setLoadState(false, false)
                setSplashVisible(false)
            }
        }
    }

    private fun loadApplet() {
        syncAppInfo()
        // Unlike the synced fields, requestType goes from the launch info onto the applet record,
        // which is later passed to downloadFramework and decorateApplet.
        applet.requestType = appInfo.requestType

        if (appInfo.isOfflineWeb) {
            // Offline web applets start without checking the framework
            startApplet(appInfo)
        } else {
            val context = activity
            val frameworkPath = container.frameworkPath
            val frameworkVersion = applet.frameworkVersion

            // The check reads the version from the applet record, and a null version is passed as
            // an empty string.
            if (AppFileUtils.isFrameworkExist(context, frameworkPath, frameworkVersion ?: "")) {
                startApplet(appInfo)
            } else {
                frameworkManager.downloadFramework(applet, finStoreConfig, false, appInfo.extraData, {
                    // The downloaded framework's version replaces the one syncAppInfo copied, so
                    // the launch uses the version actually present.
                    appInfo.frameworkVersion = it.version
                    startApplet(appInfo)
                }, { errorMsg, statusCode ->
                    ApiError.withError(errorMsg, statusCode).run {
                        // On failure the applet is not started; the error code, title and message
                        // are resolved against the activity and shown in a dialog.
                        showErrorDialog(getErrorLocalCode(activity), getErrorTitle(activity), getErrorMsg(activity))
                    }
                })
            }
        }

        decorateApplet(applet)
    }

    /**
     * Overwrites each listed launch-info field with the record's value, nulls included, and runs
     * first in loadApplet so the launch sees the record's data.
     */
    private fun syncAppInfo() {
        appInfo.appId = applet.id
        appInfo.codeId = applet.codeId
        appInfo.appType = applet.appletType
        appInfo.userId = applet.developer
        appInfo.developerStatus = applet.developerStatus
        appInfo.appPath = applet.path
        appInfo.appAvatar = applet.icon
        appInfo.appDescription = applet.description
        appInfo.coreDescription = applet.coreDescription
        appInfo.appTitle = applet.name
        appInfo.appThumbnail = applet.thumbnail
        appInfo.appVersion = applet.version
        appInfo.appVersionDescription = applet.versionDescription
        appInfo.sequence = applet.sequence
        appInfo.grayVersion = applet.inGrayRelease
        appInfo.groupId = applet.groupId
        appInfo.groupName = applet.groupName
        appInfo.info = applet.info
        appInfo.frameworkVersion = applet.frameworkVersion
        appInfo.createdBy = applet.createdBy
        appInfo.createdTime = applet.createdTime
        appInfo.md5 = applet.fileMd5
        appInfo.packages = applet.packages
        appInfo.wechatLoginInfo = applet.wechatLoginInfo
        appInfo.appTag = applet.appTag
        appInfo.privacySettingType = applet.privacySettingType
        appInfo.projectType = applet.projectType
        appInfo.packageConfig = applet.packageConfig
        appInfo.ftpkgSha256 = applet.ftpkgSha256
        appInfo.ftpkgUrl = applet.ftpkgUrl
        appInfo.preFetchUrl = applet.preFetchUrl
        appInfo.backgroundFetchUrl = applet.backgroundFetchUrl
    }

    /**
     * Base setup must run before loading.
     */
    override fun start() {
        super.start()
        loadApplet()
    }
}
