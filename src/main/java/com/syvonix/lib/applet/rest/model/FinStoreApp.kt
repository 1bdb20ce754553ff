package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * An applet release as the store server describes it (also the payload of an offline applet
 * archive's miniprogram.json).
 */
data class FinStoreApp(
    val appId: String = "",
    val name: String? = null,
    val icon: String? = null,
    val description: String? = null,
    val coreDescription: String? = null,
    val developer: String? = null,
    val developerStatus: Int = 0,
    val thumbnail: String? = null,
    val info: String? = null,
    val url: String? = null,
    val version: String? = null,
    val versionDescription: String? = null,
    val sequence: Int = 0,
    val fileMd5: String? = null,
    val frameworkVersion: String? = null,
    val inGrayRelease: Boolean = false,
    val needCrt: Boolean = false,
    val packages: List<Package>? = null,
    val createdBy: String? = null,
    val createdTime: Long = 0,
    val wechatLoginInfo: WechatLoginInfo? = null,
    val appTag: List<String>? = null,
    val privacySettingType: Int = 0,
    val packageConfig: String? = null,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val preFetchUrl: String? = null,
    val backgroundFetchUrl: String? = null
) {
    /**
     * The record kept for this release: [appletType] is the build kind ("release", "trial", ...),
     * [apiUrl] the store it came from, [codeId] the code id of a trial or review build.
     */
    fun toFinApplet(
        codeId: String?,
        userId: String?,
        appletType: String,
        apiUrl: String,
        extraData: String?,
        hashcode: String?
    ): FinApplet = FinApplet(id = appId).also {
        it.codeId = codeId
        it.userId = userId
        it.appletType = appletType
        it.apiUrl = apiUrl
        it.extraData = extraData
        it.hashcode = hashcode
        it.name = name
        it.icon = icon
        it.description = description
        it.coreDescription = coreDescription
        it.developer = developer
        it.developerStatus = developerStatus
        it.thumbnail = thumbnail
        it.info = info
        it.url = url
        it.version = version
        it.versionDescription = versionDescription
        it.sequence = sequence
        it.fileMd5 = fileMd5
        it.frameworkVersion = frameworkVersion
        it.inGrayRelease = inGrayRelease
        it.setNeedCrt(needCrt)
        it.packages = packages.orEmpty()
        it.createdBy = createdBy
        it.createdTime = createdTime
        it.wechatLoginInfo = wechatLoginInfo
        it.appTag = appTag
        it.privacySettingType = privacySettingType
        it.packageConfig = packageConfig
        it.ftpkgUrl = ftpkgUrl
        it.ftpkgSha256 = ftpkgSha256
        it.preFetchUrl = preFetchUrl
        it.backgroundFetchUrl = backgroundFetchUrl
    }
}
