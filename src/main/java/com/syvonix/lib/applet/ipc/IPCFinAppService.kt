package com.syvonix.lib.applet.ipc

import com.syvonix.lib.applet.client.FinAppClient

/**
 * The host's way to a running applet's service: the callback its screen registered with the
 * host's AIDL service.
 */
object IPCFinAppService {

    /** The service of applet [appId], or null when no screen of it runs. */
    fun getAppService(appId: String): AidlServerCallback? = FinAppClient.appletApiManager.getAppletCallback(appId)
}
