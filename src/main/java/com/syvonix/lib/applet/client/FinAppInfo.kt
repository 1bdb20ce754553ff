package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.rest.model.WechatLoginInfo

/**
 * The applet a screen runs: who it is, which build of it, and how it was started. Handed to the
 * applet process as JSON.
 */
data class FinAppInfo(
    var appId: String = "",
    var appType: String = "release",
    /** The build's number on its store; 0 when not known. */
    var sequence: Int = 0,
    var codeId: String? = null,
    /** The store server the applet comes from, and the folder name of its files. */
    var finStoreConfig: FinStoreConfig = FinStoreConfig("", "", "", ""),
    var appPath: String? = null,
    var md5: String? = null,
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
