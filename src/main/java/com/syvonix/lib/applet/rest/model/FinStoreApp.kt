/*
 * Maps a store release onto the FinApplet record the SDK stores: nullable server fields are
 * flattened to defaults, the first source file supplies the code-archive fields, and the full
 * release is kept as JSON for fields the record has no column for.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon

/**
 * An applet release as the store server describes it (also the payload of an offline applet
 * archive's miniprogram.json); its code archive and publisher's texts are in [customData].
 */
data class FinStoreApp(
    val appId: String = "",
    val coreDescription: String? = null,
    val name: String? = null,
    val developer: String? = null,
    val thumbnail: String? = null,
    val developerStatus: Int = 0,
    val createdBy: String? = null,
    val createdTime: Long? = null,
    val customData: CustomData? = null,
    val version: String? = null,
    val sequence: Int? = null,
    val logo: String? = null,
    val groupId: String? = null,
    val groupName: String? = null,
    val inGrayRelease: Boolean = false,
    val needCrt: Boolean? = null,
    val privacySettingType: Int? = null,
    val wechatLoginInfo: WechatLoginInfo? = null,
    val appTag: List<String>? = null,
    val appClass: String? = null,
    val extInfo: String? = null,
    val projectType: String? = null,
    val preFetchUrl: String? = null,
    val backgroundFetchUrl: String? = null
) {
    /**
     * The record kept for this release: [requestType] is how it was asked for (null: from the
     * store server), [appletType] the build kind ("release", "trial", ...), [apiUrl] the store it
     * came from, [hashcode] the server's name for this answer. The record keeps this release's
     * JSON under info["finStoreApp"], for the fields it has no place of its own for.
     */
    fun toFinApplet(
        requestType: String?,
        @Suppress("UNUSED_PARAMETER") domainCrtCache: DomainCrtCache?,
        appletType: String,
        apiUrl: String,
        extraData: Map<String, Any>?,
        hashcode: String?
    ): FinApplet = FinApplet(id = appId).also {
        // Only the first source file is read; further entries are ignored, and with none every
        // archive field below stays null.
        val source = customData?.sourceFile?.firstOrNull()
        it.requestType = requestType
        it.appletType = appletType
        it.apiUrl = apiUrl
        // The store's folder name (FinStoreConfig.storeName), under which its files lie.
        it.finStoreName = MD5Utils.md5(apiUrl)
        it.extraData = extraData
        it.hashcode = hashcode
        it.name = name
        it.icon = logo
        it.description = customData?.detailDescription
        it.coreDescription = coreDescription
        it.developer = developer
        it.developerStatus = developerStatus
        it.thumbnail = thumbnail
        // Serializes this whole release, customData included, so fields not copied below can still
        // be recovered from the record.
        it.info = mapOf("finStoreApp" to gSon.toJson(this))
        // Null when the release has no source file.
        it.url = source?.url
        it.version = version
        it.versionDescription = customData?.versionDescription
        // A missing sequence, creation time or privacy setting type becomes 0 in the record.
        it.sequence = sequence ?: 0
        it.fileMd5 = source?.fileMd5
        it.frameworkVersion = source?.basicPackVer
        it.inGrayRelease = inGrayRelease
        // Only an explicit true requires a certificate; null counts as false.
        it.isNeedCrt = needCrt == true
        // Packages are never null in the record; a missing list becomes empty.
        it.packages = source?.packages.orEmpty()
        it.createdBy = createdBy
        it.createdTime = createdTime ?: 0
        it.wechatLoginInfo = wechatLoginInfo
        it.appTag = appTag
        it.privacySettingType = privacySettingType ?: 0
        it.packageConfig = source?.packageConfig
        it.ftpkgUrl = source?.ftpkgUrl
        it.ftpkgSha256 = source?.ftpkgSha256
        it.preFetchUrl = preFetchUrl
        it.backgroundFetchUrl = backgroundFetchUrl
        it.groupId = groupId
        it.groupName = groupName
        it.projectType = projectType
    }
}
