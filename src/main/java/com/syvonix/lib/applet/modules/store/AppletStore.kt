/*
 * Sets out the contract for one applet store. An implementation exposes the store's and the app's
 * config, plus licence and applet-info helpers, and runs the network and file jobs behind applet
 * starts. Results come back through callbacks rather than return values, so any job may finish
 * asynchronously. The offline pair depends on order: loadOfflineApplet uses the base library that
 * loadOfflineLibrary last loaded.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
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

    /**
     * The store-level config is kept apart from the app-level config that getFinAppConfig returns.
     */
    fun getFinStoreConfig(): FinStoreConfig

    fun getFinAppConfig(): FinAppConfig

    /** Checks the used applets of this store for updates, at most once a day and on WiFi only. */
    fun intervalCheckForUpdates()

    /**
     * Answers through onCheckFinished rather than a return value, so the check can wait on the
     * server; fetchApplet runs it before fetching.
     */
    fun checkAppletLaunch(
        context: Context, appletId: String, id: String, apiVersion: Int, appType: String,
        loadingStyle: Int, onCheckFinished: (Boolean) -> Unit
    )

    /**
     * The callback receives a String result; loadOfflineLibrary wraps this call and runs onLoaded
     * either way.
     */
    fun preloadFramework(context: Context, apiServer: String, offlineLibraryPath: String, callback: FinCallback<String>)

    /**
     * Needs an explicit frameworkVersion, which loadOfflineApplet takes from the last
     * loadOfflineLibrary.
     */
    fun preloadApplet(
        context: Context, appId: String, frameworkVersion: String, offlineAppletPath: String,
        callback: FinCallback<String>
    )

    /**
     * Checks that applet [appletId] may start ([checkAppletLaunch]; a blank [id] fails with the
     * message [desResId], as a null one), then fetches its record from this store: by its app id ([id] equal to
     * [appletId]: the build [sequence] for a review, else the gray release), or by the code id [id]
     * of a trial or temporary build. [onFetched] gets the record; a failure is reported through
     * FinAppManager.onAppletLoadFail.
     */
    fun fetchApplet(
        context: Context, appletId: String, id: String?, sequence: Int, appType: String,
        desResId: Int, onFetched: (FinApplet) -> Unit
    )

    /**
     * Loads the base library from the offline package at [path] ([preloadFramework]), then runs
     * [onLoaded], also when the package could not be loaded (the start then fetches it).
     */
    fun loadOfflineLibrary(context: Context, apiServer: String, path: String, onLoaded: () -> Unit)

    /**
     * Loads applet [appId] from the offline package at [path] ([preloadApplet]), for the base
     * library last loaded by [loadOfflineLibrary]; no path, nothing to load.
     */
    fun loadOfflineApplet(context: Context, appId: String, path: String?)

    /**
     * Batch form over appIds: the callback gets one list of AppletDownLoadInfo for the whole
     * batch, not one call per id.
     */
    fun downloadApplets(
        context: Context, appIds: List<String>, isNeedDownload: Boolean,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )
}
