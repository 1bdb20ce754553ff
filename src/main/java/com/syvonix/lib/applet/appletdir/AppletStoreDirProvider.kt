package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig

/**
 * The files the applet saved ("finfile://store_...").
 */
class AppletStoreDirProvider(context: Context, finStoreName: String, frameworkVersion: String, appId: String) :
    AbsAppletDirProvider(context, finStoreName, frameworkVersion, appId, "store") {
    /**
     * Each call makes a new provider; nothing is shared or cached between calls.
     */
    companion object {
        /** The folder of the applet [appConfig] describes. */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletStoreDirProvider(context, appConfig.storeName, appConfig.frameworkVersion, appConfig.appId)
    }
}
