/*
 * Holds the string tags that the logging helpers in FLogExt pass to FLog, naming the direction or
 * subject of each logged message.
 */
package com.syvonix.lib.applet.modules.log

object FLogCommonTag {

    const val PAGE_TO_SDK = "page"

    const val SDK_TO_WEB_VIEW = "webViewCallJS"
    const val SDK_TO_PAGE = "pageCallJS"

    const val WEB_VIEW_TO_SDK = "webview"
    const val SERVICE_TO_SDK = "service"

    const val REQUEST = "request"
    const val DOWNLOAD = "download"

    const val OFFLINE_PACKAGE = "offlinePackage"

    const val SDK_INIT = "sdkInit"

    const val APPLET_STATUS = "appletStatus"

}
