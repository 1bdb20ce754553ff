/*
 * Exposes device, app, window and permission information, plus shortcuts to this app's settings
 * page and to Bluetooth settings. The data comes from a SystemInfoHandler created on first use.
 * Sync events return the handler's JSON with an errMsg added, as a string, while getSystemInfo and
 * the settings actions report through ICallback. getRendererUserAgent is matched by both invoke
 * methods.
 */
package com.syvonix.lib.applet.api.system

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class SystemInfoApi(activity: FinAppHomeActivity) : SyncApi(activity) {

    /**
     * lazy defers building the handler until an event first needs it.
     */
    private val systemInfoHandler: SystemInfoHandler by lazy { SystemInfoHandler(activity) }

    override fun apis() = arrayOf(
            "getSystemInfo",
            "getSystemInfoSync",
            "getSystemSetting",
            "getDeviceInfo",
            "getAppBaseInfo",
            "getRendererUserAgent",
            "getWindowInfo",
            "openAppAuthorizeSetting",
            "openSystemBluetoothSetting",
            "getAppAuthorizeSetting"
    )

    /**
     * A null user agent ends in onFail(); otherwise the JSON object itself is passed to onSuccess.
     */
    private fun handleRendererUserAgent(callback: ICallback) {
        val result = systemInfoHandler.getWebViewUserAgent()

        return if (result == null) {
            callback.onFail()
        } else {
            callback.onSuccess(result)
        }
    }

    /**
     * A missing result is reported with cancelAsFail, unlike the user-agent path, which uses
     * onFail.
     */
    private fun handleSystemInfo(callback: ICallback) {
        val result = systemInfoHandler.getSystemInfo()

        if (result == null) {
            callback.cancelAsFail()
        } else {
            callback.onSuccess(result)
        }
    }

    // The sync getters below yield the string "null" when the handler has no data.
    private fun getSystemInfoSync(): String? {
        // put returns the same JSONObject, so the chain adds errMsg and serialises in one step. A
        // throw from the handler or from put is printed and gives Kotlin null, not the "null"
        // string.
        return try {
            systemInfoHandler.getSystemInfo()?.put("errMsg", "getSystemInfoSync:ok").toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getSystemSettingSync(): String? {
        // This getter and the ones below catch Throwable, so Errors are caught too, not only
        // Exceptions.
        return try {
            systemInfoHandler.getSystemSetting()?.put("errMsg", "getSystemSetting:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getDeviceInfoSync(): String? {
        return try {
            systemInfoHandler.getDeviceInfo()?.put("errMsg", "getDeviceInfo:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getAppBaseInfoSync(): String? {
        return try {
            systemInfoHandler.getAppBaseInfo()?.put("errMsg", "getAppBaseInfo:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getRendererUserAgentSync(): String? {
        return try {
            systemInfoHandler.getWebViewUserAgent()?.put("errMsg", "getRendererUserAgent:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getAppAuthorizeSettingSync(): String? {
        return try {
            systemInfoHandler.getPermissionStatus()?.put("errMsg", "getAppAuthorizeSetting:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getWindowInfoSync(): String? {
        return try {
            systemInfoHandler.getWindowInfo()?.put("errMsg", "getWindowInfo:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns null for unmatched events, including getSystemInfo, which is served only through the
     * callback form.
     */
    override fun invoke(event: String, param: JSONObject) =
            when (event) {
                "getSystemInfoSync" -> getSystemInfoSync()
                "getAppBaseInfo" -> getAppBaseInfoSync()
                "getRendererUserAgent" -> getRendererUserAgentSync()
                "getSystemSetting" -> getSystemSettingSync()
                "getDeviceInfo" -> getDeviceInfoSync()
                "getWindowInfo" -> getWindowInfoSync()
                "getAppAuthorizeSetting" -> getAppAuthorizeSettingSync()
                else -> null
            }

    /**
     * Only four events are handled here; getRendererUserAgent reaches handleRendererUserAgent
     * instead of the sync getter.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> handleSystemInfo(callback)
            "getRendererUserAgent" -> handleRendererUserAgent(callback)
            "openAppAuthorizeSetting" -> openAppAuthorizeSetting(callback)
            "openSystemBluetoothSetting" -> openSystemBluetoothSetting(callback)
        }
    }

    /**
     * Builds a "package" URI from this app's package name, so the settings screen opens on this
     * app's details page. FLAG_ACTIVITY_NEW_TASK allows a start from a non-activity context. Any
     * exception reports onFail and returns before success is sent.
     */
    private fun openAppAuthorizeSetting(callback: ICallback) {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
            callback.startActivity(intent)
        } catch (e: Exception) {
            return callback.onFail()
        }
        callback.onSuccess(null)
    }

    private fun openSystemBluetoothSetting(callback: ICallback) {
        // Success is reported as soon as the start call returns, without waiting for the user to
        // leave settings.
        callback.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        callback.onSuccess(null)
    }
}
