/*
 * A start request for an applet served by the host's ILocalInterfaceAppletHandler, whose methods
 * are handed this same request type.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * Starts applet [appId] whose information the host's own interface supplies, through the store
 * server [apiServer] (empty: the first configured store).
 */
class LocalInterfaceFinAppletRequest : IFinAppletRequest() {

    var appId: String = ""
    var apiServer: String = ""

    /** The build asked for; null leaves it to the host's interface. */
    var appType: FinAppletType? = null

    /** The values the applet was started with, handed on to the host's interface. */
    var extraData: Map<String, Any>? = null

    var startParams: FinAppInfo.StartParams? = null

    /**
     * Only appId and the local-interface flag reach the FinAppInfo; appType, extraData and
     * startParams stay on the request.
     */
    fun toFinAppInfo(): FinAppInfo = FinAppInfo(appId = appId, isLocalInterfaceApplet = true)
}
