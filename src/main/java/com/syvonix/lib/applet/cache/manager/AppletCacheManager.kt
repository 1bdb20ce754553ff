package com.syvonix.lib.applet.cache.manager

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.SdkManagers
import java.util.concurrent.ConcurrentHashMap

/**
 * What this process knows of how each applet's files are loaded: whether its package comes as a
 * stream-loaded ftpkg (decompressed while it downloads, so there is no archive to unzip), whether
 * the current load of it was served from the files already on disk; and the decompressor that
 * stream loads use.
 */
object AppletCacheManager {

    private val useFtpkg = ConcurrentHashMap<String, Boolean>()

    private val loadedFromCache = ConcurrentHashMap<String, Boolean>()

    /** True from [markCacheLoad] until the next [onLoadStart]: the last load used cached files. */
    @Volatile
    var cacheLoad = false
        private set

    /** Forgets every applet's flag (a new ftpkg download starts from a clean state). */
    fun reset() {
        useFtpkg.clear()
    }

    fun setUseFtpkg(appId: String, use: Boolean) {
        useFtpkg[appId] = use
    }

    /** True when the applet's files came by stream load (see [setUseFtpkg]). */
    fun isStreamLoaded(appId: String): Boolean = useFtpkg[appId] == true

    /** An ftpkg (a non-empty ftpkgUrl) comes in subpackages: the same flag as [setUseFtpkg]. */
    fun setSubpackageEnabled(appId: String, enabled: Boolean) = setUseFtpkg(appId, enabled)

    fun isSubpackage(appId: String): Boolean = isStreamLoaded(appId)

    /** True when [appId] is the running applet and it comes bundled in the host's assets. */
    fun isAssetsApplet(appId: String): Boolean =
        FinAppEnv.appContext?.finAppInfo?.takeIf { it.appId == appId }?.isLocalAssetsApplet == true

    /** A load of [appId] starts: nothing of it is known to come from cache yet. */
    fun onLoadStart(appId: String) {
        cacheLoad = false
        loadedFromCache.remove(appId)
    }

    fun markCacheLoad() {
        cacheLoad = true
    }

    fun setLoadedFromCache(appId: String, fromCache: Boolean) {
        loadedFromCache[appId] = fromCache
    }

    /** The crypto core, which decompresses an ftpkg stream while it downloads. */
    fun getStreamDecompressor(): FinClipSDKCoreManager = SdkManagers.getSdkCoreManager()
}
