/*
 * Gives the device info as the install id alone, so it equals what CommonInfo.getUdid and the
 * licence request send.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context

/**
 * What the SDK tells a store server of this device: its id ([DeviceIdProvider]'s, the one the
 * store's other requests send).
 */
class DeviceManager(private val context: Context) {

    fun getDeviceInfo(): String = DeviceIdProvider(context).getDeviceId()
}
