/*
 * Starts an applet from the FinAppInfo it already holds, without fetching applet info first.
 * launch() runs the inherited launch() and then getContextApplication, which checks the network,
 * builds a FinApplet and looks up the framework version unless the applet is offline web. Control
 * then passes to prepareApplet. It downloads the package when no packages are listed, or starts
 * the applet directly when they are. The overview below is shared by the two paths of
 * prepareApplet.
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

class CachedAppletLoader(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: AppletEventCallback
) : AppletLauncher(activity, appInfo, finAppletEventCallback) {

    private fun getContextApplication() {
        // With no connection it stops before any lookup, using local code 10001 and an empty
        // title; the message goes through formatAppletText with the configured applet text.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val msg = activity.getString(R.string.fin_applet_network_cannot_connect)
            showErrorDialog(
                10001,
                "",
                AppletTextUtils.formatAppletText(msg, finAppConfig.appletText)
            )
            return
        }

        val finApplet = finAppInfo.toFinApplet()
        // Offline web applets skip the framework lookup and pass an empty version.
        if (appInfo.isOfflineWeb) {
            prepareApplet(finApplet, "")
            return
        }
        // The failure lambda receives (msg, code) and uses msg as both title and message.
        frameworkManager.getFrameworkInfo(finApplet, finStoreConfig, true, {
            prepareApplet(finApplet, it.version)
        }) { msg, code ->
            showError(code, msg, msg)
        }
    }

    override fun launch() {
        super.launch()

        getContextApplication()
    }

    private fun prepareApplet(applet: FinApplet, frameworkVersion: String) {

        // Offline web forces version 0.0.0 on finAppInfo; the applet copies whichever value
        // finAppInfo ends up with.
        if (finAppInfo.isOfflineWeb) {
            finAppInfo.frameworkVersion = "0.0.0"
        } else {
            finAppInfo.frameworkVersion = frameworkVersion
        }
        applet.frameworkVersion = finAppInfo.frameworkVersion

        // An empty or null package list means the package must be downloaded before anything
        // starts.
        if (finAppInfo.packages.isNullOrEmpty()) {
            eventCallback.sendEvent("download_applet_start", true)
            // This passes the frameworkVersion parameter, so an offline web applet downloads with
            // an empty string here.
            downloader.downloadAppletPackage(false, applet, frameworkVersion, object : FinSimpleCallback<File>() {
                override fun onError(code: Int, error: String?) {
                    showError(code, error.orEmpty(), error.orEmpty())
                }

                override fun onSuccess(result: File) {
                    // Reports the downloaded file size in bytes with the done event.
                    eventCallback.sendEvent("download_applet_done", true, mapOf("packageSize" to result.length()))

                    // The path is set before decorateApplet and before it is copied to appPath, so
                    // both see the downloaded file.
                    applet.path = result.absolutePath
                    decorateApplet(applet)

                    finAppInfo.appPath = applet.path

                    // Order on success: launchApplet, then openApplet, then startApplet.
                    launchApplet(finAppInfo, true)

                    openApplet(finAppInfo)

                    startApplet(applet)
                }
            })
        } else {
            // With packages present, launchApplet and startAppletWithCallback run in place of the
            // download.
            launchApplet(finAppInfo, true)

            startAppletWithCallback(finAppInfo, applet)

            startApplet(applet)
        }
    }

    companion object

}
