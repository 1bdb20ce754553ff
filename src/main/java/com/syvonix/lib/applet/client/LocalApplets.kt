/*
 * Stages a local applet package for launch. load picks the folder for the applet's store,
 * framework version and id, and reuses it when caching is on and the folder holds files. Otherwise
 * it checks the package file, unzips it into that folder and records what was unpacked before
 * launching. Each branch ends in launch or onFail.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * Puts an applet package from the device (FinAppManager's local start) where the applet screen
 * loads it: unpacked into the applet's folder of its store and framework, with a record of the
 * version it holds.
 */
internal object LocalApplets {

    private const val TAG = "LocalApplets"

    /**
     * Unpacks [appletPath] (decrypted with [appletPassword] when given), then [launch]es; with
     * [useCache] an already unpacked copy is used as it is. A missing package fails with 11011, a
     * package that can't be unpacked with 13016.
     */
    fun load(
        context: Context,
        appInfo: FinAppInfo,
        frameworkPath: String?,
        appletPath: String?,
        useCache: Boolean?,
        appletPassword: String?,
        launch: () -> Unit,
        onFail: (Int, Int) -> Unit
    ) {
        val storeName = appInfo.finStoreConfig.storeName
        // A null frameworkVersion becomes empty here and in the unzipped-info record, so both use
        // the same folder key.
        val dir = AppFileUtils.getMiniAppDir(context, storeName, appInfo.frameworkVersion.orEmpty(), appInfo.appId)
        // Only true uses the cache, and only when the folder lists at least one entry; dir.list()
        // is null when the folder doesn't exist.
        if (useCache == true && dir.list()?.isNotEmpty() == true) {
            launch()
            return
        }
        if (appletPath.isNullOrEmpty() || !File(appletPath).isFile) {
            FLog.e(TAG, "applet package not found: $appletPath (framework $frameworkPath)")
            onFail(11011, R.string.fin_applet_error_code_preload_app_file_not_exist)
            return
        }
        ZipUtils.unzip(appletPath, dir.absolutePath, appletPassword, object : UnzipListener {
            override fun onSuccess() {
                // Written only after a successful unzip, so a failed unpack leaves no version
                // record behind.
                AppFileUtils.writeUnzippedInfo(
                    context, storeName, appInfo.frameworkVersion.orEmpty(), appInfo.appId,
                    FinAppUnzippedInfo(appInfo.appId, appInfo.appType, appInfo.appVersion, appInfo.md5)
                )
                launch()
            }

            override fun onFailure(info: String) {
                FLog.e(TAG, info)
                onFail(13016, R.string.fin_applet_offline_app_unzip_failed)
            }
        })
    }
}
