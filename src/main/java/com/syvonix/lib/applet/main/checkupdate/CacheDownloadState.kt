/*
 * Builds an AppletLoader over the activity and calls launch as soon as it is constructed.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity

class CacheDownloadState(activity: FinAppHomeActivity) : AppletLoader(activity) {

    init {
        launch()
    }

}
