/*
 * Replaces the SDK's registration with the host's web extension APIs only, and keeps the base
 * class's routing and answering.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * The API registry of the web views in an applet's pages: the web extension APIs that the host's
 * [FinAppProcessClient] callback hands this screen, run and answered as [ApisManager] does.
 */
class WebService(activity: FinAppHomeActivity, listener: OnEventListener, appConfig: AppConfig) :
    ApisManager(activity, listener, appConfig) {

    override fun registerApis() {
        // With no callback set, nothing is registered and every call goes to the host; onCreate is
        // not called here, since the base method is not run.
        FinAppProcessClient.callback?.getRegisterExtensionWebApis(activity)?.forEach { register(it) }
    }
}
