package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * Tells where an applet comes from: the store, or a package the host supplies itself.
 */
object AppInfoTypeChecker {

    fun isLocalApplet(finAppInfo: FinAppInfo) = finAppInfo.isLocalApplet

    fun isLocalAssetsApplet(finAppInfo: FinAppInfo) = finAppInfo.isLocalAssetsApplet

    fun isLocalInterfaceApplet(finAppInfo: FinAppInfo) = finAppInfo.isLocalInterfaceApplet

    /** A stored record made from the host's local interface (its requestType is "LOCAL_INTERFACE"). */
    fun isLocalInterfaceApplet(applet: FinApplet) = applet.requestType == "LOCAL_INTERFACE"

    /** An applet whose package lies on the device (a local or local-assets applet). */
    fun isLocal(finAppInfo: FinAppInfo) = isLocalApplet(finAppInfo) || isLocalAssetsApplet(finAppInfo)

    /** Started from encrypted start information (a QR code): its info is fetched with it. */
    fun isCryptApplet(finAppInfo: FinAppInfo) = !finAppInfo.cryptInfo.isNullOrEmpty()

    /** A local package is not checked against the store's builds; only a forced update replaces it. */
    fun skipsUpdateCheck(finAppInfo: FinAppInfo) = isLocal(finAppInfo)

    /**
     * Whether the applet's info comes from the host's local interface rather than the store: the
     * info fetch (AppletInfoLoader.fetchAppletByVersion's localInterfaceType) takes it under these
     * two names, and such an applet's framework is fetched anew rather than read from a local file.
     */
    fun isNeedUpdate(finAppInfo: FinAppInfo) = isLocalInterfaceApplet(finAppInfo)

    fun isDebugVersion(finAppInfo: FinAppInfo) = isLocalInterfaceApplet(finAppInfo)

    /** An applet not from the store (local, local-assets or local-interface) has no store privacy notice. */
    fun isAuthInfoUnsupported(finAppInfo: FinAppInfo) = isLocal(finAppInfo) || isLocalInterfaceApplet(finAppInfo)

    /** An applet that set no privacy setting in the store (privacySettingType 0) shows no privacy notice. */
    fun isAuthInfoDisabled(finAppInfo: FinAppInfo) = finAppInfo.privacySettingType == 0
}
