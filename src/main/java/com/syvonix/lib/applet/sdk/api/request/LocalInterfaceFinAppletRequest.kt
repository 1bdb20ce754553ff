package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts applet [appId] whose information the host's own interface supplies, through the store
 * server [apiServer] (empty: the first configured store).
 */
class LocalInterfaceFinAppletRequest : IFinAppletRequest() {

    var appId: String = ""
    var apiServer: String = ""

    fun toFinAppInfo(): FinAppInfo = FinAppInfo(appId = appId, isLocalInterfaceApplet = true)
}
