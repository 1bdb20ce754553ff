/*
 * Describes one applet launch. The constructor properties identify the build and its store, while
 * the body properties carry store metadata copied in later, along with launch-time flags and
 * timestamps. Only constructor properties take part in the data class's equals, hashCode, toString
 * and copy, so two infos that differ only in title or flags compare equal, and copy() resets the
 * body fields to their defaults. toFinApplet turns the launch into a store record, and
 * StartParams.deepCopy gives start parameters that share no JSON with the original. getAppTypeText
 * gives null for the default "release" type.
 */
package com.syvonix.lib.applet.client

import com.google.gson.JsonElement
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PackageConfig
import com.syvonix.lib.applet.rest.model.WechatLoginInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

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
    var frameworkVersion: String? = "",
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

    /** What the store said of the applet, copied from its record when it is fetched or loaded. */
    var userId: String? = null
    var developerStatus: Int = 0
    var appTitle: String? = null
    var appAvatar: String? = null
    var appDescription: String? = null
    var coreDescription: String? = null
    var appThumbnail: String? = null
    var appVersionDescription: String? = null
    var groupId: String? = null
    var groupName: String? = null
    /**
     * A free-form map from the store whose values may be of any type, or null.
     */
    var info: Map<String, Any?>? = null
    var createdBy: String? = null
    var createdTime: Long = 0
    var appTag: List<String>? = null
    var privacySettingType: Int = 0
    /**
     * When this is null, isLazyLoading is false.
     */
    var packageConfig: PackageConfig? = null
    var extraData: Map<String, Any>? = null
    var ftpkgUrl: String? = null
    var preFetchUrl: String? = null
    var backgroundFetchUrl: String? = null
    /** How the store record was asked for (see FinApplet.requestType). */
    var requestType: String? = null

    /** True when the build is in a gray release. */
    var grayVersion: Boolean = false

    /**
     * A read-only view of grayVersion for callers that expect an is-getter.
     */
    val isGrayVersion: Boolean
        get() = grayVersion

    /** "game" for a mini-game, "offlineWeb" for an offline web app; anything else is an applet. */
    var projectType: String? = null

    /**
     * These checks are exact and case-sensitive: a null or any other projectType makes isGame and
     * isOfflineWeb false and isApplet true.
     */
    val isGame: Boolean
        get() = projectType == "game"

    val isOfflineWeb: Boolean
        get() = projectType == "offlineWeb"

    val isApplet: Boolean
        get() = !isGame && !isOfflineWeb

    /** The label of a build that is not the released one ("体验版" for trial and so on); null for release or an unknown type. */
    fun getAppTypeText(context: android.content.Context): String? = when (appType) {
        "development" -> context.getString(com.syvonix.lib.applet.R.string.fin_applet_app_type_development)
        "trial" -> context.getString(com.syvonix.lib.applet.R.string.fin_applet_app_type_trial)
        "review" -> context.getString(com.syvonix.lib.applet.R.string.fin_applet_app_type_review)
        "temporary" -> context.getString(com.syvonix.lib.applet.R.string.fin_applet_app_type_temporary)
        "remoteDebug" -> context.getString(com.syvonix.lib.applet.R.string.fin_applet_app_type_remote_debug)
        else -> null
    }

    /** The host's own title and icon for the applet; when set they replace the store's. */
    var customAppTitle: String? = null
    var customAppAvatar: String? = null

    /** The gray-release rules sent with the applet's info request. */
    var grayAppletVersionConfigs: List<GrayAppletVersionConfig>? = null

    /** The encrypted start information (QR code) the applet was started from; null otherwise. */
    var cryptInfo: String? = null

    /** True fetches the applet and framework anew, whatever is cached. */
    var isForceUpdate: Boolean = false

    /** True when the encrypted start information says it came from the store's manager. */
    var isFromManager: Boolean = false

    /** The applet that opened this one (navigateToMiniProgram), if any. */
    var fromAppId: String? = null

    /** When the start was asked for, and when the screen began launching it. */
    var startTime: Long = System.currentTimeMillis()
    /**
     * Takes startTime's value when the object is made, so the two are equal until one is set
     * again; a later change to startTime does not move launchTime, and copy() reads the clock
     * afresh for both.
     */
    var launchTime: Long = startTime

    /** True when the applet's packages load on demand (its store's package config says so). */
    val isLazyLoading: Boolean
        get() = packageConfig?.isLazyLoading == true

    /** The remote-debug session a "remoteDebug" applet joins. */
    var debugInfo: DebugInfo = DebugInfo()

    /** Where the applet was opened from (the source its launch and show events report). */
    var from: Int = 0

    /** A remote-debug session: its channel and the debug servers' URLs. */
    data class DebugInfo(var channelId: String? = null, var url: List<String>? = null)

    /** The name of the IFinAppletRequest.ReLaunchMode a hot start follows. */
    var reLaunchMode: String = IFinAppletRequest.ReLaunchMode.PARAMS_EXIST.name

    /** The store record this launch description stands for. */
    fun toFinApplet(): FinApplet = FinApplet(id = appId).also {
        // Only the identity, location and package fields are copied into the record; store
        // metadata such as the title, description and gray status is not.
        it.appletType = appType
        it.sequence = sequence
        it.codeId = codeId
        // Both the server and the store name come from finStoreConfig; the name is the MD5 of the
        // server, worked out again on each read.
        it.apiUrl = finStoreConfig.apiServer
        it.finStoreName = finStoreConfig.storeName
        // A null appPath is stored as the empty string.
        it.path = appPath.orEmpty()
        it.fileMd5 = md5
        it.version = appVersion
        it.frameworkVersion = frameworkVersion
        it.wechatLoginInfo = wechatLoginInfo
        it.ftpkgSha256 = ftpkgSha256
        it.packages = packages
    }

    /**
     * Where the applet opens and with which launch parameters, the scene it was opened from and
     * what the applet that opened it handed over ([referrerInfo]).
     */
    data class StartParams(
        var pageURL: String? = null,
        var launchParams: String? = null,
        var scene: String? = null,
        var referrerInfo: JsonElement? = null,
        /** How many shares deep the applet was opened from (a shared card of a shared card: 2). */
        var shareDepth: Int? = null
    ) {
        /** A copy that shares no JSON with this one. */
        fun deepCopy() = copy(referrerInfo = referrerInfo?.deepCopy())
    }
}
