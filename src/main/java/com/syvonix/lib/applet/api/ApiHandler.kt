package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.service.IAppService

/**
 * Issue 5's hand-over type for what answers the applet's API calls through its service (issue 6).
 */
interface ApiHandler {

    fun setupService(service: IAppService)

    fun handleLoadResult(appService: IAppService, serviceContext: FinAppContext, code: Int)
}
