/*
 * A start request for an applet whose framework and package are files on the device, with their
 * cache and password options.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts an applet from packages on the device: the framework at [frameworkPath] and the
 * [applet]'s package, checked against the store server [apiServer] (null or empty: the first
 * configured store). [appApiWhiteList] limits the host's extension APIs the applet may call.
 */
class LocalFinAppletRequest(
    var appId: String,
    var appVersion: String? = null,
    var applet: Applet? = null,
    var frameworkPath: String? = null
) : IFinAppletRequest() {

    var apiServer: String? = null
    var frameworkUseCache: Boolean = false
    var appApiWhiteList: List<String>? = null

    /**
     * The applet's package: its path, its password when encrypted, and whether an unpacked copy
     * may be reused.
     */
    class Applet(
        var appletPath: String?,
        var appletPassword: String? = null,
        var appletUseCache: Boolean? = null
    )

    /**
     * Only the id and version come from the request, with the fixed framework version 0.0.0;
     * paths, server, cache options and whitelist stay on the request and are not in the
     * FinAppInfo.
     */
    fun toFinAppInfo(): FinAppInfo = FinAppInfo(
        appId = appId,
        appVersion = appVersion,
        frameworkVersion = "0.0.0",
        isLocalApplet = true
    )
}
