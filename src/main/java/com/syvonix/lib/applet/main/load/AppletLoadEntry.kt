/*
 * Starts applets either from a locally cached copy or by downloading them. Every listener entry
 * point leads to one of two private paths: the crypt-or-direct path or the normal-download path.
 * Each path looks up the stored applet and copies its framework version onto the request. A
 * missing, stale or file-less cache leads to a download through the state controller. Otherwise
 * loadFromCache may show custom loading content, marks the host foreground and asks the controller
 * to check for updates. The container, host, controller and store are re-read from the activity on
 * every access rather than held in fields.
 */
package com.syvonix.lib.applet.main.load

import android.text.TextUtils
import com.syvonix.lib.applet.appinfo.AppletDownloader
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AppletStateController
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.storage.packages.FinAppletPackageManager

class AppletLoadEntry(
    private val activity: FinAppHomeActivity,
    private val eventCallback: AppletEventCallback
) : AppletLoadListener {

    /**
     * Each of these getters goes back to the activity on every use, so a replaced container or
     * host is picked up without rebuilding this entry.
     */
    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    private val loadHost: AppletLoadHost
        get() = container.loadHost()

    private val loader: AppletStateController
        get() = loadHost.appletLoader

    private val store: AppletDownloader
        get() = loadHost.appletStore

    /**
     * The plain load and the launch and resume loads all take the crypt path, which records a load
     * start with the cache manager first.
     */
    override fun loadApplet(finAppInfo: FinAppInfo) = loadCrypt(finAppInfo)

    override fun loadAppletOnLaunch(finAppInfo: FinAppInfo) = loadCrypt(finAppInfo)

    override fun loadAppletOnResume(finAppInfo: FinAppInfo) = loadCrypt(finAppInfo)

    override fun loadNormalApplet(finAppInfo: FinAppInfo) = loadNormalDownload(finAppInfo)

    override fun loadNormalAppletFromList(finAppInfo: FinAppInfo) = loadNormalDownload(finAppInfo)

    override fun loadNormalAppletFromSearch(finAppInfo: FinAppInfo) = loadNormalDownload(finAppInfo)

    /**
     * The request's isFromManager flag picks crypt (true) or direct (false). Unlike the other
     * entry points, this one does not call AppletCacheManager.onLoadStart.
     */
    override fun loadCryptOrDirectApplet(finAppInfo: FinAppInfo) {
        loadCryptOrDirectDownload(finAppInfo, finAppInfo.isFromManager)
    }

    override fun resetContainer(finAppInfo: FinAppInfo) {
        container.applyAppInfo(finAppInfo)
        container.reset()
        // The second flag is the inverse of isRelaunching, so a relaunch passes false here.
        container.loadingLayout().setState(false, !container.isRelaunching())
        loadHost.setLoadState(false, false)
        loadHost.setSplashVisible(false)
    }

    override fun resetAndLoad(finAppInfo: FinAppInfo) {
        resetContainer(finAppInfo)
        loadApplet(finAppInfo)
    }

    private fun loadCrypt(info: FinAppInfo) {
        AppletCacheManager.onLoadStart(info.appId)
        loadCryptOrDirectDownload(info, true)
    }

    private fun loadNormalDownload(info: FinAppInfo) {
        AppletCacheManager.onLoadStart(info.appId)
        val cacheApplet = store.findLocalApplet(info.appId, info.appType)
        // The version is copied before validity is checked, so even a stale cache sets
        // frameworkVersion on the request that then goes to the download.
        cacheApplet?.let {
            info.frameworkVersion = it.frameworkVersion
        }
        // The null test comes first, so isCacheInvalid and isPackagesMissing never see a missing
        // cache here.
        if (cacheApplet == null || isCacheInvalid(cacheApplet, info) || isPackagesMissing(cacheApplet)) {
            FLog.d(TAG, "loadNormalDownloadApplet, load without cache")
            loader.startNormalDownload(info, eventCallback)
        } else {
            FLog.d(TAG, "loadNormalDownloadApplet, load with cache")

            val packageManager: FinAppletPackageManager =
                activity.finAppletContainer.appletStorage().packageManager()
            // packageExist only feeds the cache manager's flags; loadFromCache runs whether it
            // ends up true or false.
            var packageExist = false
            val packageInfos = cacheApplet.packages
            // With no package list, a non-empty ftpkgUrl plus an existing stream-load directory
            // counts as present.
            if (packageInfos.isNullOrEmpty()) {
                val appletPackageDir = packageManager.streamLoadDir
                if (!TextUtils.isEmpty(cacheApplet.ftpkgUrl) && appletPackageDir.exists()) {
                    packageExist = true
                }
            } else {
                var dirExists = false
                // Any one existing package directory is enough, but only the first entry's
                // ftpkgUrl is checked. For example, with packages [a, b], a url on a and only b's
                // directory on disk, packageExist becomes true.
                for (t in packageInfos) {
                    val appletPackageDir = packageManager.getPackageDir(t.name)
                    if (appletPackageDir.exists()) {
                        dirExists = true
                    }
                }
                if (!TextUtils.isEmpty(packageInfos[0].ftpkgUrl) && dirExists) {
                    packageExist = true
                }
            }
            if (packageExist) {
                AppletCacheManager.markCacheLoad()
                AppletCacheManager.setLoadedFromCache(info.appId, packageExist)
            }
            loadFromCache(cacheApplet, info)
        }
    }

    private fun loadFromCache(cacheApplet: FinApplet, info: FinAppInfo) {
        // Without a registered loading callback, no custom content is shown and loading still
        // proceeds. The content is built from the cached applet, not from the request, and shown
        // via runOnUiThread.
        FinAppProcessClient.appletLoadingCallback?.run {
            if (shouldShowCustomContent(info)) {
                val finAppInfo = cacheApplet.toFinAppInfo()
                activity.runOnUiThread {
                    showCustomContent(
                        finAppInfo,
                        activity,
                        FinAppProcessClient.AppletCustomContentHandler()
                    )
                }
            }
        }
        // Foreground is set before the update check is started.
        loadHost.setForeground(true)
        loader.startCheckUpdate(info, cacheApplet, eventCallback)
    }

    private fun loadCryptOrDirectDownload(info: FinAppInfo, crypt: Boolean) {
        // No onLoadStart is recorded here; loadCrypt does that before calling in.
        val cacheApplet = store.findLocalApplet(info.appId, info.appType)
        cacheApplet?.let {
            info.frameworkVersion = it.frameworkVersion
        }
        if (cacheApplet == null || isCacheInvalid(cacheApplet, info) || isPackagesMissing(cacheApplet)) {
            FLog.d(TAG, "loadCryptOrDirectDownloadApplet, crypt:$crypt, load without cache")
            // The crypt flag matters only on a cache miss; with a usable cache, both variants go
            // through loadFromCache.
            if (crypt) {
                loader.startCryptDownload(info, eventCallback)
            } else {
                loader.startDirectDownload(info, eventCallback)
            }
        } else {
            FLog.d(TAG, "loadCryptOrDirectDownloadApplet, crypt:$crypt, load whit cache")
            loadFromCache(cacheApplet, info)
        }
    }

    // True when the cached applet no longer matches the requested sequence or code id.
    private fun isCacheInvalid(cacheApplet: FinApplet?, info: FinAppInfo): Boolean {
        // A forced update invalidates the cache even for types that skip the update check.
        if (info.isForceUpdate) {
            return true
        }

        if (AppInfoTypeChecker.skipsUpdateCheck(info)) {
            return false
        }

        // The sequence is compared only for temporary, remote-debug and review types, and codeId
        // only for trial and development types; other types are never invalidated by this method.
        // For example, a review request with sequence 5 against a cached sequence 4 returns true.
        val versionError =
            cacheApplet != null &&
                    (info.appType == FinAppletType.TEMPORARY.value || info.appType == FinAppletType.REMOTE_DEBUG.value || info.appType == FinAppletType.REVIEW.value) &&
                    info.sequence != cacheApplet.sequence

        val codeIdError =
            cacheApplet != null &&
                    (info.appType == FinAppletType.TRIAL.value || info.appType == FinAppletType.DEVELOPMENT.value) &&
                    info.codeId != cacheApplet.codeId
        // Equivalent to versionError || codeIdError.
        return if (versionError) {
            true
        } else {
            codeIdError
        }
    }

    // True when the applet has a package url but its files are not on disk.
    private fun isPackagesMissing(cacheApplet: FinApplet): Boolean {
        // The directory scan mirrors loadNormalDownload, with the result inverted.
        val container = activity.finAppletContainer
        val packageManager: FinAppletPackageManager = container.appletStorage().packageManager()
        var packageExist = false
        val packageInfos = cacheApplet.packages
        if (packageInfos.isNullOrEmpty()) {
            val appletPackageDir = packageManager.streamLoadDir
            // An empty ftpkgUrl means the packages are never reported missing, whether or not the
            // directory exists.
            if (!cacheApplet.ftpkgUrl.isNullOrEmpty() && !appletPackageDir.exists()) {
                return true
            }
        } else {
            for (t in packageInfos) {
                val appletPackageDir = packageManager.getPackageDir(t.name)
                if (appletPackageDir.exists()) {
                    packageExist = true
                }
            }
            // With a package list, packages count as missing only when the first entry has a url
            // and none of the listed directories exists.
            if (!TextUtils.isEmpty(packageInfos[0].ftpkgUrl) && !packageExist) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "FinAppletLoadEntry"
    }
}
