/*
 * Calls the inherited launch() during construction, with only the activity.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity

class SplashAppletLoader(activity: FinAppHomeActivity) : AppletLoader(activity) {

    init {
        launch()
    }
}
