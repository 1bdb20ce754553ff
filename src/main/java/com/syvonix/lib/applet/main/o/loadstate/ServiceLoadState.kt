/*
 * Loads the applet's service layer once. Nothing happens if the service is already ready, and the
 * preload option switches to preLoadService. Otherwise service.html must exist in the applet's
 * source directory. A missing file is reported as error 13000 with a localized message, and
 * loading stops.
 */
package com.syvonix.lib.applet.main.o.loadstate

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.event.onFinAppletEvent
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.resolveAppletText as toDisplayText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.utils.AppFileUtils2
import java.io.File

internal class ServiceLoadState(activity: FinAppHomeActivity) : BaseState(activity) {

    private fun loadServiceFile() {
        if (appService.isServiceReady) {
            FLog.d(TAG, "loadService() isServiceReady")
            return
        }

        if (appContext.launchOptions.isPreloadService) {
            appletHandler.onFinAppletEvent("load_service_start", report = false)
            appService.preLoadService()
            return
        }

        val file = File(appConfig.getMiniAppSourcePath(activity), DEFAULT_SERVICE_HTML_FILE)
        // Only asset-packaged applets get the copy from assets; the second existence check below
        // tells whether the copy produced the file.
        if (!file.exists() && AppletCacheManager.isAssetsApplet(activity.getAppId())) {
            AppFileUtils2.copyFromAssets(activity, DEFAULT_SERVICE_HTML_FILE, activity.mAppConfig)
        }

        if (!file.exists()) {
            FLog.d(TAG, "loadService() $DEFAULT_SERVICE_HTML_FILE not found")
            stateMachine.onError(
                Error(
                    13000,
                    "",
                    activity.getLocalResString(R.string.fin_applet_service_file_not_found).toDisplayText()
                ), false
            )
            return
        }
        appletHandler.onFinAppletEvent("load_service_start", report = false)
        appService.loadService()
    }

    override fun start() {
        super.start()
        loadServiceFile()
    }

    companion object {
        private const val TAG = "ServiceLoadState"
        private const val DEFAULT_SERVICE_HTML_FILE = "service.html"
    }
}
