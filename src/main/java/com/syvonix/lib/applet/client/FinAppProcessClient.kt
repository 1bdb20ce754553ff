package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi

/**
 * The SDK's side in the applet process: the host app's [Callback] hands the applet screen its
 * extension APIs there.
 */
object FinAppProcessClient {

    var callback: Callback? = null

    /** The applet screen of this process, once it has started. */
    var appletProcessActivity: Activity? = null

    interface Callback {
        fun getRegisterExtensionApis(activity: Activity): List<IApi>?

        fun getRegisterExtensionWebApis(activity: Activity): List<IApi>?
    }
}
