/*
 * Reads the active network's capabilities from ConnectivityManager and answers from them whether
 * the device is online, on Wi-Fi or on a weak link, which transport it uses, and the Wi-Fi's name.
 * Every query goes through capabilities, which gives null when there is no connectivity service,
 * no active network or no capabilities for it. Each caller turns that null into false or "none".
 * Nothing is cached, so each call reads the current state afresh. The top-level functions pass the
 * weak-network check and its JSON event data on to the scripts.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.utils.WifiInfoUtils
import org.json.JSONObject

/**
 * What the device's active network is: connected at all, on WiFi, its kind by name, and whether it
 * is weak.
 */
object NetworkUtils {

    /**
     * Null at any of three steps (no ConnectivityManager, no active network, no capabilities), and
     * every caller reads null as offline.
     */
    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val network = manager.activeNetwork ?: return null
        return manager.getNetworkCapabilities(network)
    }

    /**
     * Compared with true so that a null capabilities object gives false rather than null.
     */
    fun isNetworkConnected(context: Context): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isWifiConnected(context: Context): Boolean =
        capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** "wifi", "cellular", "ethernet", "none" or "unknown". */
    /** [getNetType], "" when there is no network or it can't be told. */
    @JvmStatic
    fun getNetworkType(context: Context): String = getNetType(context).orEmpty()

    fun getNetType(context: Context): String? {
        // Transports are tested in this order, so a network reporting both Wi-Fi and cellular is
        // named "wifi". No capabilities gives "none", never null.
        val caps = capabilities(context) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }

    /**
     * True when the active network reports a downstream bandwidth below [WEAK_KBPS] (about 2G
     * speed); a network that reports none (0) is not counted weak.
     */
    fun isWeakNetwork(context: Context): Boolean =
        capabilities(context)?.linkDownstreamBandwidthKbps?.let { it in 1 until WEAK_KBPS } == true

    /** The onWeakNetworkChange event's data: `{"weakNet": weak}`. */
    fun networkInfo(weak: Boolean): JSONObject = JSONObject().put("weakNet", weak)

    /** The name of the Wi-Fi the device is on (without quotes); null when it can't be told. */
    fun getSsid(): String? {
        // With no application on the client there is no context to ask, so the result is null.
        val context = FinAppClient.application ?: return null
        val ssid = WifiInfoUtils.connectionInfo(context)?.ssid ?: return null
        // The platform wraps the name in double quotes, so "\"Home\"" becomes "Home". Its
        // unknown-SSID placeholder, given when the name can't be read, becomes null.
        return ssid.removeSurrounding("\"").takeIf { it != WifiManager.UNKNOWN_SSID }
    }

    /**
     * A threshold in kbps: 100 is weak, while 150 and above is not.
     */
    private const val WEAK_KBPS = 150
}

/** The device's network status as the scripts get it at start: whether the network is weak. */
fun getCurrentNetworkStatus(context: Context): Boolean = NetworkUtils.isWeakNetwork(context)

/** The scripts' network info for status [weak]: `{"weakNet": weak}`. */
fun getWeakNetworkInfo(weak: Boolean): JSONObject = NetworkUtils.networkInfo(weak)
