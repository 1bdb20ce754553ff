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
}
