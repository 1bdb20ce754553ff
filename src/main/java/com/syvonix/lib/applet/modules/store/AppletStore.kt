package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.appinfo.AppletInfoLoader

/**
 * One applet store server as the SDK sees it: its config, its licence settings, and the jobs of
 * fetching, preloading and updating its applets.
 */
interface AppletStore {

    val licenseConfigManager: LicenseConfigManager

    val finAppInfoManager: AppletInfoLoader

    fun getFinStoreConfig(): FinStoreConfig

    fun getFinAppConfig(): FinAppConfig

    /** Checks the used applets of this store for updates, at most once a day and on WiFi only. */
    fun intervalCheckForUpdates()

    fun checkAppletLaunch(
        context: Context, appletId: String, id: String, apiVersion: Int, appType: String,
        loadingStyle: Int, onCheckFinished: (Boolean) -> Unit
    )

    fun preloadFramework(context: Context, apiServer: String, offlineLibraryPath: String, callback: FinCallback<String>)

    fun preloadApplet(
        context: Context, appId: String, frameworkVersion: String, offlineAppletPath: String,
        callback: FinCallback<String>
    )

    fun downloadApplets(
        context: Context, appIds: List<String>, isNeedDownload: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )
}
