/*
 * Holds one applet release's metadata from the store together with local bookkeeping such as the
 * download path and usage counts. It is a mutable bean in which every property has a default, so
 * it can be built empty and filled field by field, as DomainCrtSaver's JSON copy does.
 * toFinAppInfo builds the launch description from five of its fields.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PackageConfig
import com.syvonix.lib.applet.rest.model.WechatLoginInfo

/**
 * The SDK's record of one applet: what the store server said about a release, and where and when
 * it was fetched and used on this device.
 */
class FinApplet(
    var id: String = ""
) {
    var codeId: String? = null
    /**
     * DomainCrtSaver sets this to the user a saved copy belongs to; null stands for no user.
     */
    var userId: String? = null
    /** "release", "trial", "review", ... */
    var appletType: String = ""
    var requestType: String? = null
    var name: String? = null
    var icon: String? = null
    var description: String? = null
    var coreDescription: String? = null
    var developer: String? = null
    var developerStatus: Int = 0
    var thumbnail: String? = null
    /** Under "finStoreApp", the JSON of the store release the record was made from. */
    var info: Map<String, Any?>? = null
    var url: String? = null
    var version: String? = null
    var versionDescription: String? = null
    var sequence: Int = 0
    var fileMd5: String? = null
    /** The store server the record came from. */
    var apiUrl: String? = null
    /** The organisation the applet belongs to, sent as "organId" with its package download. */
    var groupId: String? = null
    /** The store's local name, under which the applet's files lie. */
    var finStoreName: String? = null
    /**
     * toFinAppInfo turns a null value into "".
     */
    var frameworkVersion: String? = null
    var inGrayRelease: Boolean = false
    /** The downloaded archive (a whole-zip applet) or package folder. */
    var path: String = ""
    var packages: List<Package> = emptyList()
    var createdBy: String? = null
    var createdTime: Long = 0
    var wechatLoginInfo: WechatLoginInfo? = null
    var appTag: List<String>? = null
    var privacySettingType: Int = 0
    var packageConfig: PackageConfig? = null
    var extraData: Map<String, Any>? = null
    var groupName: String? = null
    var projectType: String? = null
    var hashcode: String? = null
    var ftpkgUrl: String? = null
    var ftpkgSha256: String? = null
    var preFetchUrl: String? = null
    var backgroundFetchUrl: String? = null
    /**
     * timeLastUsed and numberUsed start at 0, and nothing in this class updates them.
     */
    var timeLastUsed: Long = 0
    var numberUsed: Int = 0

    /** Whether the applet's requests must present the domain certificates the store hands out. */
    var isNeedCrt: Boolean = false

    /** The launch description of this record. */
    fun toFinAppInfo(): FinAppInfo = FinAppInfo(
        appId = id,
        appType = appletType,
        appVersion = version,
        frameworkVersion = frameworkVersion.orEmpty(),
        wechatLoginInfo = wechatLoginInfo
    )
}
