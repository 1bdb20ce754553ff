package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Tells where an applet comes from: the store, or a package the host supplies itself.
 */
object AppInfoTypeChecker {

    fun isLocalApplet(finAppInfo: FinAppInfo) = finAppInfo.isLocalApplet

    fun isLocalAssetsApplet(finAppInfo: FinAppInfo) = finAppInfo.isLocalAssetsApplet

    fun isLocalInterfaceApplet(finAppInfo: FinAppInfo) = finAppInfo.isLocalInterfaceApplet
}
