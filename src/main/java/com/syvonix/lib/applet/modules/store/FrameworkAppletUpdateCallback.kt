/*
 * Updates the applet record in the same way as AppletUpdateCallback, but also records the
 * framework version. With no existing record, the fetched FinApplet gets the framework version
 * when frameworkInfo is present, plus the current time and the package path, and is saved.
 * Otherwise the existing record is overwritten from the fetched one and then saved. invoke
 * forwards to updateAppletWithFramework, so an instance can serve as a (String) -> Unit path
 * callback.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal class FrameworkAppletUpdateCallback(
    private val store: StoreImpl,
    private val applet: FinApplet?,
    private val frameworkInfo: FrameworkInfo?,
    private val fetchedApplet: FinApplet,
    private val appletId: String
) : (String) -> Unit {


    fun updateAppletWithFramework(path: String) {
        if (applet == null) {
            // A null frameworkInfo leaves the fetched applet's own frameworkVersion as it was.
            frameworkInfo?.apply { fetchedApplet.frameworkVersion = version }
            fetchedApplet.timeLastUsed = System.currentTimeMillis()
            fetchedApplet.path = path
            store.saveAppletRecord(fetchedApplet)
        } else {
            // Fields not assigned here keep the existing record's values, including preFetchUrl
            // and backgroundFetchUrl, which AppletUpdateCallback does copy.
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
                // A null MD5 is stored as an empty string rather than null.
                fileMd5 = fetchedApplet.fileMd5 ?: ""
                apiUrl = fetchedApplet.apiUrl
                // The framework version is set from frameworkInfo rather than from fetchedApplet,
                // and only when frameworkInfo is non-null; otherwise the record keeps its previous
                // framework version.
                frameworkInfo?.apply {
                    frameworkVersion = version
                }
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
                ftpkgUrl = fetchedApplet.ftpkgUrl
                ftpkgSha256 = fetchedApplet.ftpkgSha256
            }
            store.saveAppletRecord(applet)
        }
    }

    override fun invoke(path: String) {
        updateAppletWithFramework(path)
    }

}
