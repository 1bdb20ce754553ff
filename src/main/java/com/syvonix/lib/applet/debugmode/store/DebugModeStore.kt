/*
 * Keeps one boolean per appId in a private preferences file. An applet that never set the switch
 * reads false, and apply() writes in the background, so setEnabled returns at once.
 */
package com.syvonix.lib.applet.debugmode.store

import android.content.Context

/**
 * The debug switch an applet set for itself (setEnableDebug), kept per applet [appId] on the device.
 */
class DebugModeStore(context: Context, private val appId: String) {

    private val prefs = context.getSharedPreferences("fin_applet_debug", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(appId, false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(appId, enabled).apply()
    }
}
