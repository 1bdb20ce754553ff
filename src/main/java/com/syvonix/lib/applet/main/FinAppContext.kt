/*
 * Describes an applet's runtime context: its app info and configs, networking and certificate
 * helpers, launch state, and an entry point for invoking APIs by name.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.network.cert.DomainCrtChecker
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.OkHttpHelper

interface FinAppContext {

    val finAppInfo: FinAppInfo

    val finAppConfig: FinAppConfig

    val performanceManager: IAppletPerformanceManager

    val okHttpUtil: OkHttpHelper

    val storeManager: DomainCrtStoreManager

    var domainCrtChecker: DomainCrtChecker?

    val appConfig: AppConfig

    val appId: String

    var startParams: FinAppInfo.StartParams?

    var isRunningBackgroundTasks: Boolean

    val isGame: Boolean

    /**
     * Empty when the app info has no framework version.
     */
    val frameworkVersion: String
        get() = finAppInfo.frameworkVersion.orEmpty()

    /**
     * All three local-applet checks defer to AppInfoTypeChecker using finAppInfo.
     */
    val isLocalApplet: Boolean
        get() = AppInfoTypeChecker.isLocalApplet(finAppInfo)

    val isLocalAssetsApplet: Boolean
        get() = AppInfoTypeChecker.isLocalAssetsApplet(finAppInfo)

    val isLocalInterfaceApplet: Boolean
        get() = AppInfoTypeChecker.isLocalInterfaceApplet(finAppInfo)

    /**
     * True only when domain is non-blank and exactly equals an entry in appConfig.domains. For
     * example, "a.com" does not match "sub.a.com", the comparison is case-sensitive, and a null
     * domain list gives false.
     */
    fun isStrongVerify(domain: String?): Boolean {
        if (domain.isNullOrBlank()) {
            return false
        }

        val matchedDomain = appConfig.domains?.firstOrNull { d ->
            d == domain
        }

        return matchedDomain != null
    }

    fun invokeApi(name: String, params: String?, callback: FinSimpleCallback<String>)
}
