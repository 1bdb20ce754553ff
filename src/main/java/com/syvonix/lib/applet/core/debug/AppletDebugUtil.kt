package com.syvonix.lib.applet.core.debug

import android.content.Context
import com.syvonix.lib.applet.debugmode.store.DebugModeStore
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Whether an applet runs with debugging on (its scripts get `window.__enableDebug`).
 */
object AppletDebugUtil {

    /** On when the host's config is in debug mode or the applet switched debugging on for itself. */
    @JvmStatic
    fun enableAppletDebug(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo): Boolean =
        finAppConfig.isDebugMode || DebugModeStore(context, finAppInfo.appId).isEnabled()
}
