package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.rest.model.WechatLoginInfo

/**
 * The applet a screen runs: who it is, which build of it, and how it was started. Handed to the
 * applet process as JSON.
 */
data class FinAppInfo(
    var appId: String? = null,
    var appType: String = "release",
    var appVersion: String? = null,
    var frameworkVersion: String = "",
    var wechatLoginInfo: WechatLoginInfo? = null,
    var startParams: StartParams? = null,
    var isLocalApplet: Boolean = false,
    var isLocalAssetsApplet: Boolean = false,
    var isLocalInterfaceApplet: Boolean = false
) {

    /**
     * Where the applet opens and with which launch parameters.
     */
    data class StartParams(var pageURL: String? = null, var launchParams: String? = null)
}
