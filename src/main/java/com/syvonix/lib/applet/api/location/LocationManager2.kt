/*
 * Keeps at most one location client for an applet activity, creating it through
 * LocationClientFactory and tearing it down again. Each start first releases the earlier client,
 * then wraps the caller's callback so the activity learns of location use once the client starts.
 * Release, pause and resume withdraw or restore that registration, and the foreground service
 * follows background clients.
 */
package com.syvonix.lib.applet.api.location

import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

@Suppress("unused")
internal class LocationManager2 {

    /**
     * Identity hash used as the key for notifyUsingLocation and cancelUsing, so this manager's
     * registration is withdrawn on its own.
     */
    private val usageId: Int = this.hashCode()

    private var locationClient: ILocationClient? = null
    var isLocating: Boolean = false
        private set

    /**
     * Works with no client: teardown is skipped, and because the reference is cleared afterwards a
     * repeated release does nothing. The foreground service is stopped only for clients created
     * with allowBackground.
     */
    private fun releaseClient(activity: FinAppHomeActivity) {
        isLocating = false
        locationClient?.also {
            it.destroy()
            activity.cancelUsing(usageId)
            if (it.allowBackground) {
                FinAppLocationForegroundService.stop(activity)
            }
        }
        locationClient = null
    }

    fun startLocation(locationClientFrom: String, activity: FinAppHomeActivity, coordType: CoordType, callback: LocationCallback) {
        releaseClient(activity)

        // Usage is registered when the client reports that it started, not when startLocation is
        // called.
        val subCallback = object : LocationCallback {
            override fun onStartLocation() {
                activity.notifyUsingLocation(usageId)
                callback.onStartLocation()
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }

            override fun onFailure(errorInfo: String?) {
                callback.onFailure(errorInfo)
            }
        }

        // "mapSdk" selects the map SDK client; any other value uses the factory's default client.
        // Both use cached results without background use.
        locationClient = if (locationClientFrom == "mapSdk") {
            LocationClientFactory.createMapSdkClient(activity = activity, forceUseNative = false, allowBackground = false, isCacheRes = true, coordType = coordType, callback = subCallback)
        } else {
            LocationClientFactory.createClient(activity = activity, forceUseNative = false, allowBackground = false, isCacheRes = true, coordType = coordType, callback = subCallback)
        }
        locationClient?.startLocation()
    }

    fun startLocationInBackground(locationClientFrom: String, activity: FinAppHomeActivity, coordType: CoordType, callback: LocationCallback) {
        releaseClient(activity)
        isLocating = true

        val subCallback: LocationCallback = object : LocationCallback {
            override fun onStartLocation() {
                activity.notifyUsingLocation(usageId)
                callback.onStartLocation()
                // The service started here is stopped by releaseClient, because this client has
                // allowBackground set.
                FinAppLocationForegroundService.start(activity)
            }

            override fun onLocationResult(location: Location) {
                callback.onLocationResult(location)
            }

            override fun onFailure(errorInfo: String?) {
                callback.onFailure(errorInfo)
            }
        }

        locationClient = if (locationClientFrom == "mapSdk") {
            LocationClientFactory.createMapSdkClient(activity = activity, forceUseNative = false, allowBackground = true, isCacheRes = true, coordType = coordType, callback = subCallback)
        } else {
            LocationClientFactory.createClient(activity = activity, forceUseNative = false, allowBackground = true, isCacheRes = true, coordType = coordType, callback = subCallback)
        }
        locationClient?.startLocation()
    }

    fun stopLocation(activity: FinAppHomeActivity) {
        releaseClient(activity)
    }

    /**
     * Withdraws the usage registration but keeps the client, so resumeLocation can continue it.
     */
    fun pauseLocation(activity: FinAppHomeActivity) {
        locationClient?.also {
            it.pause()
            activity.cancelUsing(usageId)
        }
    }

    fun resumeLocation(activity: FinAppHomeActivity) {
        locationClient?.also {
            // A true resume() re-registers usage. A started background client also re-registers
            // and restarts the foreground service, which pauseLocation leaves running.
            if (it.resume()) {
                activity.notifyUsingLocation(usageId)
            }
            if (it.allowBackground && it.isStarted) {
                activity.notifyUsingLocation(usageId)
                FinAppLocationForegroundService.start(activity)
            }
        }
    }

    /**
     * With an active client this releases it and reports success; with none it fails with
     * "location update not enabled".
     */
    fun updateLocation(activity: FinAppHomeActivity, callback: ICallback) {
        val client = locationClient
        if (client != null) {
            releaseClient(activity)
            callback.onSuccess(null)
        } else {
            callback.fail("location update not enabled")
        }
    }

}
