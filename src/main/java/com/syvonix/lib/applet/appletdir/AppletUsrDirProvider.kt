package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig

/**
 * The applet's user files ("finfile://usr/..."), kept until the applet is removed.
 */
class AppletUsrDirProvider(context: Context, finStoreName: String, frameworkVersion: String, appId: String) :
    AbsAppletDirProvider(context, finStoreName, frameworkVersion, appId, "usr") {
    /**
     * Each call makes a new provider; nothing is shared or cached between calls.
     */
    companion object {
        /** The folder of the applet [appConfig] describes. */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletUsrDirProvider(context, appConfig.storeName, appConfig.frameworkVersion, appConfig.appId)
    }
}
