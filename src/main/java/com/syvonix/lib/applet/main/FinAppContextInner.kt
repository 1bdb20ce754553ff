package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.network.DomainChecker
import com.syvonix.lib.applet.storage.packages.FinAppletPackageManager

/**
 * The SDK's own view of a running applet's [FinAppContext], with what only the SDK uses: where the
 * applet's packages lie.
 */
interface FinAppContextInner : FinAppContext {

    val appletPackageManager: FinAppletPackageManager

    /** How the applet's service is started, read when the service loads. */
    val launchOptions: LaunchOptions
        get() = LaunchOptions(AppletCacheManager.isStreamLoaded(appId))

    /** What the applet's requests, downloads, uploads and sockets may reach: its release's service domains. */
    fun getDomainChecker(): DomainChecker? = DomainChecker.of(finAppInfo)
}
