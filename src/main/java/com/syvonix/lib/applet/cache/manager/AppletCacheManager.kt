package com.syvonix.lib.applet.cache.manager

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.utils.SdkManagers
import java.util.concurrent.ConcurrentHashMap

/**
 * What this process knows of how each applet's files are loaded: whether its package comes as a
 * stream-loaded ftpkg (decompressed while it downloads, so there is no archive to unzip); and the
 * decompressor that stream loads use.
 */
object AppletCacheManager {

    private val useFtpkg = ConcurrentHashMap<String, Boolean>()

    /** Forgets every applet's flag (a new ftpkg download starts from a clean state). */
    fun reset() {
        useFtpkg.clear()
    }

    fun setUseFtpkg(appId: String, use: Boolean) {
        useFtpkg[appId] = use
    }

    /** True when the applet's files came by stream load (see [setUseFtpkg]). */
    fun isStreamLoaded(appId: String): Boolean = useFtpkg[appId] == true

    /** The crypto core, which decompresses an ftpkg stream while it downloads. */
    fun getStreamDecompressor(): FinClipSDKCoreManager = SdkManagers.getSdkCoreManager()
}
