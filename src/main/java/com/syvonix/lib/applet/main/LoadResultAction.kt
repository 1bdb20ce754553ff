/*
 * Once an AppletLoadHost is supplied, passes a load result code to the ApiHandler together with
 * the host's app service and the container's service context.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.main.load.AppletLoadHost

internal class LoadResultAction(
    private val handler: ApiHandler,
    private val container: FinAppletContainer,
    private val code: Int
) : (AppletLoadHost) -> Unit {
    override fun invoke(host: AppletLoadHost) {
        handler.handleLoadResult(host.appService, container.serviceContext, code)
    }
}
