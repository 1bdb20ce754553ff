package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet running in a FinAppHomeActivity; for now it gives the host's config and the screen's
 * orientation.
 */
class FinAppletContainer(private val activity: Activity) {

    val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig

    /** The orientation the applet's screen shows now (Configuration.ORIENTATION_*). */
    fun getScreenOrientation(): Int = activity.resources.configuration.orientation
}
