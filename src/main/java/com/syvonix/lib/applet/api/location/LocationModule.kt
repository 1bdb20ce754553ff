/*
 * Serves the applet location events. It picks an available plugin SDK, checks scopes and runtime
 * permissions, then pushes location fixes to the applet service. apis() chooses the SDK and
 * publishes the event names. invoke() creates the LocationManager2 on first use and routes each
 * event through requestLocationScope, whose granted branch starts foreground or background
 * tracking. Before background tracking starts, it broadcasts a probe to other LocationModule
 * instances and waits 200 ms. The shared receiver collects replies into a list keyed by probe
 * number. Lifecycle callbacks register the receiver and pause, resume or stop the manager once it
 * exists.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.util.Locale

class LocationModule(private val activity: FinAppHomeActivity) : AppletApi(activity) {

    companion object {
        private const val TAG = "LocationModule"
        /**
         * The probe sent by requestBackgroundCheck. Each instance's receiver answers it only if
         * that instance is already locating.
         */
        private const val ACTION_CHECK_LOCATION_BACKGROUND = "LocationModule.CHECK_LOCATION_BACKGROUND"
        /**
         * The reply to a probe. It carries the requester's sender id, so only the instance that
         * asked records it.
         */
        private const val ACTION_IS_LOCATION_BACKGROUND = "LocationModule.IS_LOCATION_BACKGROUND"
        private const val EXTRA_SENDER = "sender"
        private const val EXTRA_TIMES = "times"
    }

    /**
     * apis() sets this to mapSdk or extSdk. It stays null while no plugin is found and is never
     * reset to null once set.
     */
    private var sdkName: String? = null
    private lateinit var locationManager: LocationManager2
    /**
     * Gives each background probe its own number. Replies are matched against that number through
     * the times extra.
     */
    private var requestCount = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val fromSender = intent.getStringExtra(EXTRA_SENDER)
            when (intent.action) {
                ACTION_CHECK_LOCATION_BACKGROUND -> {
                    // Answer other instances when this one already runs background location
                    if (fromSender != sender && this@LocationModule::locationManager.isInitialized &&
                        locationManager.isLocating) {
                        val times = intent.getIntExtra(EXTRA_TIMES, 0)
                        val data = Intent(ACTION_IS_LOCATION_BACKGROUND)
                        // Echoes the requester's id and probe number back unchanged, so the
                        // requester can match this reply to its pending probe.
                        data.putExtra(EXTRA_SENDER, fromSender)
                        data.putExtra(EXTRA_TIMES, times)
                        context.sendBroadcast(data, broadcastPermission(activity))
                    }
                }
                ACTION_IS_LOCATION_BACKGROUND -> {
                    // Replies addressed to other instances are ignored. A matching reply marks
                    // probe number times as answered.
                    if (fromSender == sender) {
                        val times = intent.getIntExtra(EXTRA_TIMES, 0)
                        isLocationBackgroundTimesList.add(times)
                    }
                }
            }
        }
    }

    /**
     * The identity string for this instance in broadcasts. The receiver compares it with the
     * sender extra, so an instance never answers its own probe.
     */
    private val sender: String by lazy {
        hashCode().toString()
    }

    private val isLocationBackgroundTimesList: MutableList<Int> by lazy {
        mutableListOf<Int>()
    }

    override fun apis(): Array<String> {
        // The map plugin wins when it reports a usable client; otherwise the bare LocationClient
        // class is used; otherwise the previous value is kept. For example, with only the modules
        // class present, sdkName becomes extSdk and all three events are listed.
        sdkName = when {
            LocationClientLoader.hasLocationClientCanUse(activity) -> "mapSdk"
            LocationClientLoader.isLocationClientAvailable() -> "extSdk"
            else -> sdkName
        }
        return if (sdkName != null) {
            arrayOf("startLocationUpdate", "startLocationUpdateBackground", "stopLocationUpdate")
        } else {
            arrayOf()
        }
    }

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(event=$event, params=$param)")
        // The manager is created on the first event. Lifecycle callbacks and the receiver
        // therefore check isInitialized before touching it.
        if (!::locationManager.isInitialized) {
            locationManager = LocationManager2()
        }
        when (event) {
            "startLocationUpdate" ->
                requestLocationScope(event, appId, false, callback) {
                    // Success is reported before tracking starts. Later fixes and errors reach the
                    // applet through notifyServiceSubscribeHandler, not through this callback.
                    callback.onSuccess(null)
                    startForegroundLocation(parseCoordType(param))
                }
            "startLocationUpdateBackground" ->
                requestLocationScope(event, appId, true, callback) {
                    // This runs only after both scope and runtime permissions are granted. Any
                    // reply from another instance within the wait rejects the request.
                    requestBackgroundCheck { isUseBackground ->
                        if (isUseBackground) {
                            callback.onSuccess(null)
                            startBackgroundLocation(parseCoordType(param))
                        } else {
                            fail(callback, "reach max concurrent background count")
                        }
                    }
                }
            "stopLocationUpdate" ->
                stopLocationUpdate(callback)
        }
    }

    override fun onCreate() {
        val filter = IntentFilter().apply {
            addAction(ACTION_CHECK_LOCATION_BACKGROUND)
            addAction(ACTION_IS_LOCATION_BACKGROUND)
        }
        // The same broadcastPermission is used for sending and registering, so probes and replies
        // are exchanged only among holders of that permission.
        activity.registerReceiverCompat(receiver, filter, broadcastPermission(activity), null)
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. That makes this depend on
        // onCreate having run once before.
        activity.unregisterReceiver(receiver)
        if (::locationManager.isInitialized) {
            locationManager.stopLocation(activity)
        }
    }

    override fun onPause() {
        if (::locationManager.isInitialized) {
            locationManager.pauseLocation(activity)
        }
    }

    override fun onResume() {
        if (::locationManager.isInitialized) {
            locationManager.resumeLocation(activity)
        }
    }

    private fun startForegroundLocation(coordType: CoordType) {
        // sdkName!! depends on apis() having found a plugin; the events that reach this method are
        // listed only in that case.
        locationManager.startLocation(sdkName!!, activity, coordType, object : LocationCallback {
            override fun onStartLocation() {
            }

            override fun onLocationResult(location: Location) {
                notifyLocationChange(location)
            }

            override fun onFailure(message: String) {
                FLog.d(TAG, "startLocationUpdate failure: $message")
                notifyLocationError(message)
            }
        })
    }

    private fun startBackgroundLocation(coordType: CoordType) {
        // The callback wiring is identical to the foreground path; only the manager entry point
        // differs.
        locationManager.startLocationInBackground(sdkName!!, activity, coordType, object : LocationCallback {
            override fun onStartLocation() {
            }

            override fun onLocationResult(location: Location) {
                notifyLocationChange(location)
            }

            override fun onFailure(message: String) {
                FLog.d(TAG, "startLocationUpdateBackground failure: $message")
                notifyLocationError(message)
            }
        })
    }

    private fun stopLocationUpdate(callback: ICallback) {
        // The applet callback is handed to the manager, so the manager reports the stop result.
        locationManager.updateLocation(activity, callback)
    }

    private fun parseCoordType(params: JSONObject): CoordType {
        // The default is the lowercase GCJ02 name. Only the exact string "wgs84" maps to WGS84.
        // Inputs such as "WGS84", "bd09" or a missing key all yield GCJ02.
        val type = params.optString("type", CoordType.GCJ02.name.lowercase(Locale.getDefault()))
        return CoordType.valueOf(if (type == "wgs84") type.uppercase(Locale.getDefault()) else CoordType.GCJ02.name)
    }

    private fun requestLocationScope(
        event: String, appId: String, isBackground: Boolean,
        callback: ICallback, onScopeGranted: () -> Unit
    ) {
        val scopeManager = AppletScopeManager(context, appId)
        val scopeMap = ScopeRequest()

        if (isBackground) {
            // Exactly one scope is added, so requestScopeList.first() below always refers to it.
            scopeMap.addScope("scope.userLocationBackground")
        } else {
            scopeMap.addScope("scope.userLocation")
        }

        scopeManager.requestScope(scopeMap) {
            if (it) {
                // Scope approval alone is not enough: fine and coarse runtime permissions must
                // also be granted before onScopeGranted runs.
                askForPermissions(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                        .onGranted {
                            // Every outcome is first reported back to the scope manager, then
                            // answered to the applet.
                            scopeManager.authResultCallback(scopeMap.requestScopeList.first().scope, true)
                            onScopeGranted()
                        }
                        .onDenied { permissions ->
                            FLog.d(TAG, "定位失败，未授予定位权限!")
                            scopeManager.authResultCallback(scopeMap.requestScopeList.first().scope, false)
                            unauthorized(callback, event, permissions)
                        }
                        .onDisallowByApplet {
                            FLog.d(TAG, "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                            scopeManager.authResultCallback(scopeMap.requestScopeList.first().scope, false)
                            disableAuthorized(callback, event)
                        }
                        .go()
            } else {
                // The scope was refused, so no runtime permission prompt is shown.
                scopeManager.authResultCallback(scopeMap.requestScopeList.first().scope, false)
                authDeny(callback, event)
            }
        }
    }

    // Asks other instances whether they run background location; any reply within 200 ms denies it here
    private fun requestBackgroundCheck(callback: (isAllow: Boolean) -> Unit) {
        // Pre-increment: the first probe is number 1, the next is 2, and so on.
        val times = ++requestCount
        activity.sendBroadcast(Intent(ACTION_CHECK_LOCATION_BACKGROUND).apply {
            putExtra(EXTRA_SENDER, sender)
            putExtra(EXTRA_TIMES, times)
        }, broadcastPermission(activity))
        MainThreadHandler.getInstance().postDelayed({
            // For example, probe 3 is sent. If another instance replied with times=3, the list
            // holds 3, so isAllow is false. The entry is then removed so the list does not keep
            // answered numbers.
            val isAllow = !isLocationBackgroundTimesList.contains(times)
            isLocationBackgroundTimesList.remove(times)
            callback(isAllow)
        }, 200)
    }

    private fun notifyLocationChange(location: Location) {
        val data = JSONObject().apply {
            put("type", location.coordType)
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("speed", location.speed)
            put("accuracy", location.accuracy)
            put("altitude", location.altitude)
            put("verticalAccuracy", location.verticalAccuracy)
            // horizontalAccuracy repeats the accuracy value.
            put("horizontalAccuracy", location.accuracy)
        }
        // The fix is pushed to the applet service as an event, separate from any invoke callback.
        activity.notifyServiceSubscribeHandler("onLocationChange", data.toString(), 0)
    }

    private fun notifyLocationError(errMsg: String) {
        val data = JSONObject().apply {
            put("errMsg", errMsg)
        }
        // The error path for both foreground and background tracking; each message is passed
        // through as errMsg.
        activity.notifyServiceSubscribeHandler("onLocationChangeError", data.toString(), 0)
    }

}
