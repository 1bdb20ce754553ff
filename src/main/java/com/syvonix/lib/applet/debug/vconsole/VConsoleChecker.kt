/*
 * Gives a single yes-or-no answer that defers entirely to AppletDebugUtil, so the console follows
 * the same debug switches.
 */
package com.syvonix.lib.applet.debug.vconsole

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.core.debug.AppletDebugUtil

/** Decides whether an applet gets the vConsole: only when it runs with debugging on. */
internal object VConsoleChecker {
    fun isEnabled(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo): Boolean =
        AppletDebugUtil.enableAppletDebug(context, finAppConfig, finAppInfo)
}
