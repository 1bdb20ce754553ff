/*
 * Lets the host read an applet's app.json after the applet's service starts.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Made by the host (the class FinAppConfig.appJsonHandlerClass names, with a no-argument
 * constructor): told an applet's app.json once its service has started.
 */
interface IAppJsonHandler {

    /**
     * appJson arrives as a string, which the host parses itself.
     */
    fun onAppJsonInit(appInfo: FinAppInfo, appJson: String)
}
