package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Issue 5's hand-over type for the web-view APIs of an applet's pages (issue 6): for now the same
 * extension APIs as [ApisManager].
 */
class WebService(activity: FinAppHomeActivity, listener: OnEventListener, appConfig: AppConfig) :
    ApisManager(activity, listener, appConfig)
