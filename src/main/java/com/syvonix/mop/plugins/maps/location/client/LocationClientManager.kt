/*
 * Tracks the location requests started for one activity and tells that activity when location is
 * in use. startLocation wraps the caller's callback. On start it notifies the activity. On a
 * result or failure it drops the client from the pending list, forwards the outcome and cancels
 * the in-use notice. stopAllLocations destroys whatever is still pending, empties the list and
 * cancels the notice.
 */
package com.syvonix.mop.plugins.maps.location.client

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.location.LocationUtils

class LocationClientManager(private val activity: FinAppHomeActivity) {
    /**
     * Holds every client started by startLocation and not yet finished, so stopAllLocations can
     * destroy the ones still pending.
     */
    private val locationClients by lazy { mutableListOf<ILocationClient>() }
    /**
     * Every request started by this manager reports to the activity under this one key.
     */
    private val hashKey = hashCode()
    fun startLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Declared before the callback so the callback's closures can refer to the client assigned
        // below and remove it from the list.
        var locationClient: ILocationClient? = null
        val cb = object : LocationCallback {
            override fun onStartLocation() {
                callback.onStartLocation()
                activity.notifyUsingLocation(hashKey)
            }

            override fun onLocationResult(location: Location) {
                locationClients.remove(locationClient)
                callback.onLocationResult(location)
                activity.cancelUsing(hashKey)
            }

            override fun onFailure(reason: String?) {
                locationClients.remove(locationClient)
                callback.onFailure(reason)
                activity.cancelUsing(hashKey)
            }
        }
        locationClient =
            LocationUtils.createLocationClient(activity, true, false, highAccuracy, coordType, cb)
        // Added before startLocation so that a client reporting back during startLocation is still
        // found and removed.
        locationClients.add(locationClient)
        locationClient.startLocation()
    }

    fun stopAllLocations() {
        // Pending clients are destroyed first, then the list is emptied, so none stay referenced
        // after a stop.
        locationClients.forEach { it.destroy() }
        locationClients.clear()
        activity.cancelUsing(hashKey)
    }
}
