/*
 * A home-launch state whose initializer calls start(), so constructing it starts it immediately.
 */
package com.syvonix.lib.applet.main.o.home

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase

internal class HomeLaunchState(activity: FinAppHomeActivity) : AppletBase(activity) {
    init {
        start()
    }
}
