/*
 * Creates a random id once per install and keeps it in private preferences.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import java.util.UUID

/**
 * The id this device sends to store servers and shows applets: made once at random and kept in
 * preferences, so it names the install, not the hardware.
 */
class DeviceIdProvider(private val context: Context) {

    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Later calls return the kept id, so it stays the same until the app's data is cleared.
        prefs.getString(KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // apply writes in the background; the new id is returned at once.
        prefs.edit().putString(KEY, id).apply()
        return id
    }

    private companion object {
        const val PREFS_NAME = "fin_applet_device"
        const val KEY = "deviceId"
    }
}
