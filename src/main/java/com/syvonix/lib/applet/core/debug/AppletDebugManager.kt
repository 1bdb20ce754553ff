package com.syvonix.lib.applet.core.debug

import android.content.Context

/**
 * The debug switch an applet set for itself (setEnableDebug), kept per applet [appId] on the device.
 */
class AppletDebugManager(context: Context, private val appId: String) {

    private val prefs = context.getSharedPreferences("fin_applet_debug", Context.MODE_PRIVATE)

    fun isDebugEnabled(): Boolean = prefs.getBoolean(appId, false)

    fun setDebugEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(appId, enabled).apply()
    }
}
