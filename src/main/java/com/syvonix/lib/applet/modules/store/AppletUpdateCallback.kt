/*
 * Writes a downloaded applet package into the stored applet record once its local path is known.
 * When no record exists yet, the fetched FinApplet itself gets the current time and the path, and
 * is saved. Otherwise the existing record is overwritten field by field from the fetched one and
 * then saved. The class is also a (String) -> Unit, so it can be passed wherever a path callback
 * is expected, and invoke just forwards to updateApplet.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet

internal class AppletUpdateCallback(
    private val store: StoreImpl,
    private val applet: FinApplet?,
    private val fetchedApplet: FinApplet,
    private val appletId: String
) : (String) -> Unit {

    /**
     * path is the absolute location of the downloaded package file, as AppletDownloadCallback
     * supplies it.
     */
    fun updateApplet(path: String) {
        if (applet == null) {
            fetchedApplet.timeLastUsed = System.currentTimeMillis()
            fetchedApplet.path = path
            store.saveAppletRecord(fetchedApplet)
        } else {
            // Fields not assigned in this block keep the values the existing record already had.
            applet.run {
                requestType = fetchedApplet.requestType
                appletId?.apply { id = this }
                description = fetchedApplet.description
                coreDescription = fetchedApplet.coreDescription
                appletType = fetchedApplet.appletType
                developer = fetchedApplet.developer
                developerStatus = fetchedApplet.developerStatus
                icon = fetchedApplet.icon
                info = fetchedApplet.info
                name = fetchedApplet.name
                thumbnail = fetchedApplet.thumbnail
                timeLastUsed = fetchedApplet.timeLastUsed
                url = fetchedApplet.url
                timeLastUsed = System.currentTimeMillis()
                version = fetchedApplet.version
                versionDescription = fetchedApplet.versionDescription
                sequence = fetchedApplet.sequence
                // A null MD5 from the fetched applet is stored as an empty string rather than
                // null.
                fileMd5 = fetchedApplet.fileMd5 ?: ""
                apiUrl = fetchedApplet.apiUrl
                frameworkVersion = fetchedApplet.frameworkVersion
                inGrayRelease = fetchedApplet.inGrayRelease
                this.path = path
                this.isNeedCrt = fetchedApplet.isNeedCrt
                packages = fetchedApplet.packages
                createdBy = fetchedApplet.createdBy
                createdTime = fetchedApplet.createdTime
                wechatLoginInfo = fetchedApplet.wechatLoginInfo
                appTag = fetchedApplet.appTag
                privacySettingType = fetchedApplet.privacySettingType
                packageConfig = fetchedApplet.packageConfig
                extraData = fetchedApplet.extraData
                ftpkgSha256 = fetchedApplet.ftpkgSha256
                ftpkgUrl = fetchedApplet.ftpkgUrl

                preFetchUrl = fetchedApplet.preFetchUrl
                backgroundFetchUrl = fetchedApplet.backgroundFetchUrl
            }
            store.saveAppletRecord(applet)
        }
    }

    override fun invoke(path: String) {
        updateApplet(path)
    }

}
