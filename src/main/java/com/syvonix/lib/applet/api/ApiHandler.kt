/*
 * Declares the two ways the loader hands the API handler the service it serves: directly, or when
 * a load ends with its code.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.service.IAppService

/**
 * What answers the applet's API calls through its service: the loader binds it to the service (or
 * the game) once the service loads; [ApisManager] is the one the container holds.
 */
interface ApiHandler {

    fun setupService(service: IAppService)

    fun handleLoadResult(appService: IAppService, serviceContext: FinAppContext, code: Int)
}
