package com.syvonix.lib.applet.page.view.vconsole.standalone

import com.syvonix.lib.applet.core.debug.AppletDebugUtil
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * True when the screen shows the debug console in its own panel (the vConsole beside the pages),
 * which is when the applet runs with debugging on.
 */
val FinAppHomeActivity.useStandaloneVConsole: Boolean
    get() = finAppletContainer.let { AppletDebugUtil.enableAppletDebug(this, it.finAppConfig, it.finAppInfo) }
