/*
 * Gathers device, network and app identifiers into a new SuperviseInfo on each call, building a
 * fresh CommonInfo every time.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.CommonInfo
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.WifiInfoUtils

class SuperviseInfoProvider(private val context: Context) {

    fun getSuperviseInfo(): SuperviseInfo {
        val commonInfo = CommonInfo(context)
        val bundleId = context.packageName
        val androidVersion = getAndroidSystemVersion()
        // The IMEI, SSID, BSSID and Wi-Fi address lookups fall back to empty strings when they
        // return null.
        val imei = commonInfo.getImei() ?: ""
        val androidID = commonInfo.getAndroidId()
        val udid = commonInfo.getUdid()
        val ssid = NetworkUtils.getSsid() ?: ""
        val bssid = WifiInfoUtils.getBssid(context) ?: ""
        val wifiAddress = WifiInfoUtils.getWifiAddress(context) ?: ""
        // Arguments are positional: Android version first, IMEI and Android ID third and fourth,
        // UDID ninth, SSID tenth, and BSSID, Wi-Fi address and bundle id last. Slots passed as ""
        // are not collected here.
        return SuperviseInfo(
                androidVersion,
                "",
                imei,
                androidID,
                "",
                "",
                "",
                "",
                udid,
                ssid,
                "",
                "",
                bssid,
                wifiAddress,
                bundleId
        )
    }

}
