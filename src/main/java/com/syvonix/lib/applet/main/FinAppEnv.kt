package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppProcessClient

/**
 * What the applet process knows of the SDK: the host's config, handed over when an applet screen
 * starts.
 */
object FinAppEnv {

    lateinit var finAppConfig: FinAppConfig

    /** The running applet's context, once its screen has set it up. */
    var appContext: FinAppContext? = null

    /** The running applet's context when it runs [appId] (any applet when [appId] is null), else null. */
    fun getAppContext(appId: String? = null): FinAppContext? = appContext?.takeIf { appId == null || it.appId == appId }

    /** The web views' user agent, once a web view has been set up (page.view.webview.initUserAgent). */
    var userAgent: String? = null

    /** The applet process's screen, once one has started (null before, or in the host). */
    val appletActivity: Activity?
        get() = FinAppProcessClient.appletProcessActivity

    /** True once the host's config has been handed over, that is in the applet process. */
    fun isAppletProcess(): Boolean = ::finAppConfig.isInitialized

    /** The screen for [appId] has set its applet up: its context is the running applet's. */
    fun onActivityCreate(appId: String, activity: FinAppHomeActivity) {
        appContext = activity.getAppContext().takeIf { it.appId == appId }
    }

    /** The applet process's screen when it runs this applet, else null. */
    fun getAppletActivity(appId: String): Activity? =
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.takeIf { it.getAppId() == appId }
}
