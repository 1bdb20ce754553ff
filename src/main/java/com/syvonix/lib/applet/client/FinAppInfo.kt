package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.Package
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
    var isLocalInterfaceApplet: Boolean = false,
    /** The SHA-256 of the applet's stream-loaded (ftpkg) package, when it has one. */
    var ftpkgSha256: String? = null,
    /** The applet's packages when it is split into subpackages; empty for a whole-zip applet. */
    var packages: List<Package> = emptyList()
) {

    /** The store record this launch description stands for. */
    fun toFinApplet(): FinApplet = FinApplet(id = appId).also {
        it.appletType = appType
        it.sequence = sequence
        it.codeId = codeId
        it.apiUrl = finStoreConfig.apiServer
        it.finStoreName = finStoreConfig.storeName
        it.path = appPath.orEmpty()
        it.fileMd5 = md5
        it.version = appVersion
        it.frameworkVersion = frameworkVersion
        it.wechatLoginInfo = wechatLoginInfo
        it.ftpkgSha256 = ftpkgSha256
        it.packages = packages
    }

    /**
     * Where the applet opens and with which launch parameters.
     */
    data class StartParams(var pageURL: String? = null, var launchParams: String? = null)
}
