package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.page.PageView

/** The web view client of the SDK's own web views (the vConsole's): plain loading for [appConfig]'s applet. */
open class FinWebViewClient(val appConfig: AppConfig, val pageView: PageView?) : WebViewClient()
