/*
 * Offers location APIs to applets and reports which of them are available. Each call first needs
 * the user-location scope. It then either starts a location request or launches a map or picker
 * activity. Picker results come back through onActivityResult, which matches the request code to
 * the callback stored when the activity was launched. If any picker setting names Baidu, the Baidu
 * map and location SDKs get privacy consent and are initialized when the plugin is built. The
 * location client manager is created on the first getLocation and stopped in onDestroy.
 */
package com.syvonix.mop.plugins.maps.apis.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.baidu.location.LocationClient
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.location.LocationUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.client.LocationClientManager
import com.syvonix.mop.plugins.maps.location.info.LocationInfo
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.syvonix.mop.plugins.apis.location.LocationCallback as LocationCallbackAdapter
import org.json.JSONObject
import java.util.Locale
import com.syvonix.lib.applet.sdk.location.CoordType as LocationCoordType

class LocationPlugin(context: Context) : AppletApi(context) {

    /**
     * Null until the first getLocation, then reused; onDestroy stops it and sets it back to null.
     */
    private var locationManager: LocationClientManager? = null

    /**
     * Set just before chooseLocation launches its picker and read when that picker's result
     * arrives; a newer chooseLocation call replaces it.
     */
    private var chooseLocationCallback: ICallback? = null
    private var choosePoiCallback: ICallback? = null
    /**
     * Read once, on first use. A null value hides the matching API in apis(), so the launch
     * helpers' !! runs only for an advertised API.
     */
    private val chooseLocationSdk by lazy {
        LocationUtils.getChooseLocationSdk(context)
    }
    private val openLocationSdk by lazy {
        LocationUtils.getOpenLocationSdk(context)
    }
    private val choosePoiSdk by lazy {
        LocationUtils.getChoosePoiSdk(context)
    }

    init {
        // Baidu setup runs only when at least one picker is configured for Baidu.
        if (chooseLocationSdk == "baidu" || openLocationSdk == "baidu" || choosePoiSdk == "baidu") {
            val mapPrivacyAgreed = InitializerUtils.isMapPrivacyAgreed(context)
            val locationPrivacyAgreed = InitializerUtils.isLocationPrivacyAgreed(context)
            // Consent is given before initialize is called. Each step has its own try, so a throw
            // in one step is swallowed and does not skip the next.
            try {
                SDKInitializer.setAgreePrivacy(context.applicationContext, mapPrivacyAgreed)
            } catch (e: Throwable) {
            }
            try {
                LocationClient.setAgreePrivacy(locationPrivacyAgreed)
            } catch (e: Throwable) {
            }
            try {
                SDKInitializer.initialize(context.applicationContext)
                // The stored string must match a CoordType constant name exactly; otherwise
                // valueOf throws, the catch swallows it and no coordinate type is set.
                val coordtype = InitializerUtils.getCoordType(context)
                SDKInitializer.setCoordType(CoordType.valueOf(coordtype))
            } catch (t: Throwable) {
            }
        }
    }

    override fun apis(): Array<String> {
        val list = mutableListOf<String>()
        // getLocation needs a usable location client; each of the other three needs only a
        // non-null SDK setting.
        if (LocationUtils.hasLocationClientCanUse(context)) {
            list.add("getLocation")
        }
        if (chooseLocationSdk != null) {
            list.add("chooseLocation")
        }
        if (openLocationSdk != null) {
            list.add("openLocation")
        }
        if (choosePoiSdk != null) {
            list.add("choosePoi")
        }
        // The result holds between zero and four API names.
        return if (list.isNotEmpty()) list.toTypedArray() else arrayOf()
    }

    override fun invoke(
        appId: String,
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        FLog.d(TAG, "invoke(event=$event, params=$param)")
        // Every event goes through the scope.userLocation check; a refusal answers with authDeny.
        // An unknown event falls through the when and the callback is never called.
        val scopeManager = AppletScopeManager(context, appId)
        val request = ScopeRequest().apply {
            addScope("scope.userLocation")
        }
        fun runWithScope(block: () -> Unit) {
            scopeManager.requestScope(request) { granted ->
                if (granted) {
                    block()
                } else {
                    callback.authDeny(event)
                }
            }
        }
        when (event) {
            "getLocation" -> {
                // getLocation also needs the fine and coarse runtime permissions. The context is
                // cast to FinAppHomeActivity, so any other host throws here.
                runWithScope {
                    (context as FinAppHomeActivity)
                        .askForPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                        .onGranted { getLocation(event, param, callback) }
                        .onDenied { callback.onFail(apiFail(event, "denied")) }
                        .onDisallowByApplet { callback.onFail(apiFail(event, "scope disallow")) }
                        .go()
                }
            }
            "chooseLocation" -> {
                runWithScope { chooseLocation(appId, param, callback) }
            }
            "openLocation" -> {
                runWithScope { openLocation(appId, param, callback) }
            }
            "choosePoi" -> {
                runWithScope { choosePoi(appId, callback) }
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // Results with any other request code are ignored.
        when (requestCode) {
            REQUEST_CODE_CHOOSE_LOCATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val locationInfo = data?.getParcelableExtra<LocationInfo>("location_info")
                    // A missing location_info extra fails without a message. The early return
                    // skips the reset below, so the field keeps this callback until the next
                    // chooseLocation replaces it.
                    if (locationInfo == null) {
                        chooseLocationCallback?.onFail()
                        return
                    } else {
                        val res = JSONObject()
                            .put("name", locationInfo.name)
                            .put("address", locationInfo.address)
                            .put("latitude", locationInfo.latitude)
                            .put("longitude", locationInfo.longitude)
                        chooseLocationCallback?.onSuccess(res)
                    }
                } else {
                    // Any result other than RESULT_OK, such as backing out of the picker, is
                    // reported as "cancel".
                    chooseLocationCallback?.onFail(apiFail("chooseLocation", "cancel"))
                }
                // Cleared after answering so a later result cannot reach a caller that has already
                // been answered.
                chooseLocationCallback = null
            }
            REQUEST_CODE_CHOOSE_POI -> {
                if (resultCode == Activity.RESULT_OK) {
                    val poiItem = ChoosePoiActivity.getPoiFromIntent(data)
                    if (poiItem != null) {
                        val res = JSONObject()
                        // type is always sent. For example, a type 1 item yields only type and
                        // city, and type 2 adds name, address and coordinates.
                        res.put("type", poiItem.type)
                        // type 1 and 2 carry a city, type 2 also carries the place itself
                        if (poiItem.type == 1 || poiItem.type == 2) {
                            res.put("city", poiItem.city)
                        }
                        if (poiItem.type == 2) {
                            res.put("name", poiItem.name)
                            res.put("address", poiItem.address)
                            res.put("latitude", poiItem.latitude)
                            res.put("longitude", poiItem.longitude)
                        }
                        choosePoiCallback?.onSuccess(res)
                    } else {
                        choosePoiCallback?.onFail()
                        return
                    }
                } else {
                    choosePoiCallback?.onFail(apiFail("choosePoi", "cancel"))
                }
                choosePoiCallback = null
            }
        }
    }

    /**
     * Stops any running requests and drops the manager, so a later getLocation builds a new one.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationManager?.stopAllLocations()
        locationManager = null
    }

    private fun getLocation(
        event: String,
        obj: JSONObject,
        callback: ICallback
    ) {
        val typeStr = obj.optString("type", "wgs84")
        // Only "gcj02" is kept as given. Any other value, or none at all, becomes wgs84; for
        // example "bd09" gives WGS84.
        val validStr = if (typeStr == "gcj02") typeStr else "wgs84"
        // Upper-cased so the string matches the enum constant names GCJ02 and WGS84.
        val type = LocationCoordType.valueOf(validStr.toUpperCase(Locale.getDefault()))
        // A missing isHighAccuracy flag means false.
        val isHighAccuracy = obj.optBoolean("isHighAccuracy")
        if (locationManager == null) {
            locationManager = LocationClientManager(context as FinAppHomeActivity)
        }
        // The adapter passes location results and errors for this event to the applet's callback.
        locationManager!!.startLocation(
            isHighAccuracy, type,
            LocationCallbackAdapter(callback, event)
        )
    }

    private fun openLocation(
        appId: String,
        obj: JSONObject,
        callback: ICallback
    ) {
        // Missing coordinates become 0.0 and a missing scale becomes DEFAULT_SCALE. The activity
        // is started even without a location.
        val latitude = obj.optDouble("latitude", 0.0)
        val longitude = obj.optDouble("longitude", 0.0)
        val scale = obj.optDouble("scale", DEFAULT_SCALE)
        val name = obj.optString("name")
        val address = obj.optString("address")
        context.startActivity(
            LocationActivity.createLocationIntent(
                context, appId,
                openLocationSdk!!, latitude, longitude, scale, name, address
            )
        )
        // Success is reported as soon as the map is started; no result is awaited from it.
        callback.onSuccess(null)
    }

    private fun chooseLocation(
        appId: String,
        obj: JSONObject,
        callback: ICallback
    ) {
        chooseLocationCallback = callback
        // has() tells an absent key apart from a given one, so an absent key passes null rather
        // than 0.0.
        val initLatitude = if (obj.has("latitude")) {
            obj.optDouble("latitude", 0.0)
        } else null
        val initLongitude = if (obj.has("longitude")) {
            obj.optDouble("longitude", 0.0)
        } else null
        // Started through the callback so the result reaches onActivityResult with
        // REQUEST_CODE_CHOOSE_LOCATION.
        callback.startActivityForResult(
            LocationActivity.createSelectIntent(
                context, appId,
                chooseLocationSdk!!, initLatitude, initLongitude
            ),
            REQUEST_CODE_CHOOSE_LOCATION
        )
    }

    private fun choosePoi(
        appId: String,
        callback: ICallback
    ) {
        // Stored first so onActivityResult can answer this caller when the request code comes
        // back.
        choosePoiCallback = callback
        callback.startActivityForResult(
            ChoosePoiActivity.createIntent(context, choosePoiSdk!!, appId),
            REQUEST_CODE_CHOOSE_POI
        )
    }

    companion object {
        private const val TAG = "LocationPlugin"
        /**
         * The two request codes must differ, because onActivityResult tells the pickers apart only
         * by these codes.
         */
        private const val REQUEST_CODE_CHOOSE_POI = 20310
        private const val REQUEST_CODE_CHOOSE_LOCATION = 0xec38
        /**
         * The map scale used when openLocation receives no scale.
         */
        private const val DEFAULT_SCALE = 16.0
    }
}
