/*
 * Shared base for launch states. Entering a state records a "start" event at the applet's start
 * time. trackLaunch records the two launch events and refreshes the favorite state.
 */
package com.syvonix.lib.applet.main.launchstate

import com.syvonix.lib.applet.modules.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase

internal abstract class BaseStartState(activity: FinAppHomeActivity) : AppletBase(activity) {
    override fun onStateEnter() {
        super.onStateEnter()
        // Passes flush = false here, while the two events in trackLaunch use the recorder's
        // default.
        finAppletContainer.eventRecorder().onFinAppletEvent("start", timestamp = finAppInfo.startTime, flush = false)
    }

    fun trackLaunch() {
        finAppletContainer.eventRecorder().onFinAppletEvent("launch_applet_start", timestamp = finAppInfo.launchTime)
        finAppletContainer.eventRecorder().onFinAppletEvent("launch_applet_done")
        AppletFavoriteManager.instance.refreshFavoriteState(activity.appContext)
    }
}
