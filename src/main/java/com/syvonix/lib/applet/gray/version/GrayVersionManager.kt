/*
 * Builds a list of GrayAppletVersionConfig name-value pairs for an applet from a shared map of
 * device attributes plus configs returned by the host's applet handler. collectDeviceInfo should
 * run first to fill the model, OS release and runtime entries. getGrayConfigs refreshes only the
 * network type before it converts each map entry.
 */
package com.syvonix.lib.applet.gray.version

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

internal object GrayVersionManager {

    private val deviceInfo = mutableMapOf<String, Any>()

    private fun putNetType() {
        // Requires FinAppClient.application to be set, or the !! throws. An "unknown" result
        // leaves any earlier netType entry in place.
        NetworkUtils.getNetType(FinAppClient.application!!)?.let { netType ->
            if (netType != "unknown") {
                deviceInfo["netType"] = netType
            }
        }
    }

    fun collectDeviceInfo() {
        deviceInfo["phoneModels"] = Build.MODEL
        deviceInfo["aSysVer"] = Build.VERSION.RELEASE
        deviceInfo["aRunTimeVer"] = "2.43.9"
        putNetType()
    }

    fun getGrayConfigs(appId: String): List<GrayAppletVersionConfig> {
        putNetType()
        val grayAppletVersionConfigs = mutableListOf<GrayAppletVersionConfig>()
        grayAppletVersionConfigs.addAll(deviceInfo.map {
            GrayAppletVersionConfig(fieldName = it.key, fieldValue = it.value)
        })
        // Handler configs follow the device entries, and a null result adds nothing.
        grayAppletVersionConfigs.addAll(
            FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId)
                ?: emptyList()
        )
        FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $grayAppletVersionConfigs")
        return grayAppletVersionConfigs
    }

}
