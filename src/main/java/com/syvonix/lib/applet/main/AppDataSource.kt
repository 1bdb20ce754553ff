package com.syvonix.lib.applet.main

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.packages.PackageManager2
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.WebViewUserAgents
import java.io.File

/**
 * What the running applet's service and pages read of it: its info and start params, its packages
 * ([packageManager], in the applet's source folder) and the pages' web-view records.
 */
class AppDataSource(private val activity: FinAppHomeActivity) {

    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    val finAppInfo: FinAppInfo
        get() = container.finAppInfo

    /** The start params the service's launch options were built from. */
    var startParams: FinAppInfo.StartParams? = null

    val packageManager: PackageManager2 by lazy {
        PackageManager2({ File(container.appConfig.getMiniAppSourcePath(activity)) }, { container.finAppInfo.packages })
    }

    val webViewManager: WebViewUserAgents by lazy { WebViewUserAgents() }

    fun getContext(): Context = activity

    /** A web view of the screen's, to read the web views' user agent from. */
    fun getWebView(): FinWebView = FinWebView(activity)
}
