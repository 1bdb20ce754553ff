/*
 * Serves the getLocation call through three gates in a row. First the applet scope manager is
 * asked for the user-location scope. Then the fine and coarse location runtime permissions are
 * requested. Only when both pass is a fix fetched through a LocationProvider. Each refusal records
 * the scope result as false and reports its own failure kind to the callback. The provider is
 * created on first use, kept for later calls and destroyed with the plugin.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import android.content.Context

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.mop.plugins.network.NetworkUtil
import com.syvonix.mop.plugins.modules.location.LocationProvider

import java.util.Locale

import org.json.JSONObject

class LocationPlugin(context: Context) : AppletApi(context) {

    /**
     * Created lazily by loadLocation and reused afterwards; stays null until the first request
     * that passes every permission check.
     */
    private var locator: LocationProvider? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

    override fun apis(): Array<String> = arrayOf("getLocation")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(event=$event, params=$param)")
        val mgr = AppletScopeManager(context, appId)
        val req = ScopeRequest().apply {
            addScope("scope.userLocation")
        }
        mgr.requestScope(req) {
            if (it) {
                // Permission prompts need the hosting activity; a context of any other type makes
                // this cast throw.
                val context = (context as FinAppHomeActivity)
                askForPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        .onGranted { loadLocation(event, param, callback) }
                                .onDenied { permissions ->
                                    mgr.authResultCallback("scope.userLocation", false)
                                    callback.unauthorized(event, permissions)
                                }
                                .onDisallowByApplet {
                                    mgr.authResultCallback("scope.userLocation", false)
                                    callback.disableAuthorized(event)
                                }
                        .go()
            } else {
                // Scope refused by the user, so the runtime permission prompt is never shown.
                mgr.authResultCallback("scope.userLocation", false)
                callback.authDeny(event)
            }
        }
    }


    private fun loadLocation(event: String, params: JSONObject, callback: ICallback) {
        // Checked before any coordinate work, so an offline device fails with ERROR_NETWORK and
        // never creates the provider.
        if (!NetworkUtil.isNetWorkAvailable(context)) {
            callback.onFail(apiFail(event, "ERROR_NETWORK"))
            return
        }
        // Anything other than "gcj02" falls back to wgs84
        val type = CoordType.valueOf(
            (if (params.optString("type", "wgs84") == "gcj02") "GCJ02" else "WGS84")
                .toUpperCase(Locale.getDefault())
        )
        // optBoolean yields false when the key is missing or cannot be read as a boolean.
        val isHighAccuracy = params.optBoolean("isHighAccuracy")

        if (locator == null) {
            val fCurrentContext: FinAppHomeActivity = context as FinAppHomeActivity
            locator = LocationProvider(fCurrentContext)
        }

        // The original callback and event name are handed to LocationCallback along with the
        // chosen accuracy and coordinate type.
        locator!!.requestLocation(isHighAccuracy, type, LocationCallback(callback, event))
    }


    override fun onDestroy() {
        super.onDestroy()
        // The ?. skips cleanup when no location was ever requested.
        locator?.destroy()
    }

    companion object {
        private const val TAG = "LocationPlugin"
    }

}
