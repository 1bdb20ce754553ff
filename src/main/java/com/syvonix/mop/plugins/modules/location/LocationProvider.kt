/*
 * Serves one-shot position requests. Each request gets a single-update foreground LocationClient,
 * which stays in clients until it answers or fails. The wrapper callback removes the client before
 * forwarding its result, and destroy stops whatever is left.
 */
package com.syvonix.mop.plugins.modules.location

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

/**
 * One-off positions for the location plug-in's getLocation: each request gets its own
 * single-update [LocationClient], kept until it answers, so [destroy] can end those still waiting.
 */
class LocationProvider(private val activity: FinAppHomeActivity) {

    private val clients = mutableListOf<ILocationClient>()

    /** Asks one position in [coordType] ([highAccuracy]: GPS first); [callback] gets it or the failure. */
    fun requestLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Starting as a nullable var lets the callback object below refer to the client it belongs
        // to.
        var client: ILocationClient? = null
        client = LocationClient(activity, true, false, highAccuracy, coordType, object : LocationCallback {
            override fun onStartLocation() = callback.onStartLocation()

            override fun onLocationResult(location: Location) {
                clients.remove(client)
                callback.onLocationResult(location)
            }

            override fun onFailure(errorInfo: String?) {
                clients.remove(client)
                callback.onFailure(errorInfo)
            }
        })
        // Added before starting: a start that fails at once calls onFailure synchronously, and the
        // removal there must find the client in the list.
        clients.add(client)
        client.startLocation()
    }

    /** Ends the requests still waiting for a position; they are not answered. */
    fun destroy() {
        // Destroying a client calls none of its callbacks, so the callers of pending requests hear
        // nothing.
        clients.forEach { it.destroy() }
        clients.clear()
    }
}
