package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * Builds an AppletLoader over the activity and calls launch immediately on construction.
 */
internal class ParallelDownloadState(activity: FinAppHomeActivity) : AppletLoader(activity){

    init {
        launch()
    }

}
