/*
 * Entry points for starting an applet load. AppletLoadEntry routes the plain, launch and resume
 * loads through the crypt path, and the normal, list and search loads through the normal download
 * path.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo

interface AppletLoadListener {

    fun loadNormalApplet(finAppInfo: FinAppInfo)

    fun loadNormalAppletFromList(finAppInfo: FinAppInfo)

    fun loadNormalAppletFromSearch(finAppInfo: FinAppInfo)

    fun loadCryptOrDirectApplet(finAppInfo: FinAppInfo)

    fun resetContainer(finAppInfo: FinAppInfo)

    fun loadApplet(finAppInfo: FinAppInfo)

    fun loadAppletOnLaunch(finAppInfo: FinAppInfo)

    fun loadAppletOnResume(finAppInfo: FinAppInfo)

    /**
     * AppletLoadEntry resets the container here, then loads the applet as [loadApplet] does.
     */
    fun resetAndLoad(finAppInfo: FinAppInfo)
}
