/*
 * Reads the current Wi-Fi connection through the system WifiManager. Both getters start from
 * connectionInfo and give null whenever any step along the way is missing.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

/**
 * The Wi-Fi connection the device is on: its access point's BSSID and the device's address in it.
 */
object WifiInfoUtils {

    @Suppress("DEPRECATION")
    @JvmStatic
    fun connectionInfo(context: Context): WifiInfo? =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo

    /** The access point's BSSID; null when not connected to one. */
    @JvmStatic
    fun getBssid(context: Context): String? = connectionInfo(context)?.bssid

    /** The device's IPv4 address on the Wi-Fi, e.g. "192.168.1.5"; null when it has none. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getWifiAddress(context: Context): String? {
        val ip = connectionInfo(context)?.ipAddress ?: return null
        // An ipAddress of 0 means no address. Example: 0x0501A8C0 has the bytes C0, A8, 01, 05
        // from the lowest up, giving 192.168.1.5. Masking with 0xff keeps each part in 0..255 even
        // when a negative value shifts in sign bits.
        if (ip == 0) {
            return null
        }
        // The address is little-endian: its lowest byte is the first part.
        return (0..3).joinToString(".") { ((ip shr (it * 8)) and 0xff).toString() }
    }
}
