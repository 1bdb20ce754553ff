package com.syvonix.lib.applet.main.load.event

import com.syvonix.lib.applet.main.load.AppletLoadHost

/**
 * Records a load event of the applet now; [report] tells whether it advances the load state.
 */
fun AppletLoadHost.onFinAppletEvent(event: String, report: Boolean) =
    onFinAppletEvent(event, null, System.currentTimeMillis(), report)
