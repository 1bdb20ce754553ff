/*
 * Delivers device positions from Android's LocationManager to a LocationCallback. startLocation
 * chooses a provider and registers this object as the listener on the main looper.
 * onLocationChanged turns each fix into the SDK's Location, shifted to GCJ-02 when that was asked.
 * The started and paused flags follow the registration: pause removes it for foreground clients,
 * resume runs startLocation again, and destroy removes it for good. Failures reach the callback's
 * onFailure and are not thrown.
 */
package com.syvonix.mop.plugins.modules.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient.Companion.gcj02Offset
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient.Companion.outOfChina
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import android.location.Location as AndroidLocation

/**
 * The device's own location client, on Android's location manager (the SDK also makes it by name,
 * `LocationClientLoader.newLocationClient`). [singleUpdate] ends it after the first position,
 * [allowBackground] keeps it going while its screen is paused, [highAccuracy] asks GPS before the
 * network. The device's positions are WGS-84; asked for [CoordType.GCJ02], each is converted
 * (positions outside the Chinese mainland stay as they are, as GCJ-02 leaves them).
 */
class LocationClient(
    context: Context,
    private val singleUpdate: Boolean,
    override val allowBackground: Boolean,
    private val highAccuracy: Boolean,
    private val coordType: CoordType?,
    private val callback: LocationCallback
) : ILocationClient, LocationListener {

    /**
     * Taken from the application context, so the client holds no reference to a screen.
     */
    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var started = false
    private var paused = false

    /**
     * False while paused, after a failed start and after destroy.
     */
    override val isStarted: Boolean
        get() = started && !paused

    /** Asks the first enabled provider for positions; fails when none is enabled or allowed. */
    override fun startLocation() {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // High accuracy tries GPS, then network; otherwise network, then GPS. The first enabled
        // one is used even when both are enabled.
        val provider = (if (highAccuracy) providers else providers.reversed())
            .firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            callback.onFailure("location service is disabled")
            return
        }
        try {
            // At most one update per second with no minimum distance, delivered on the main
            // thread. Without location permission this throws SecurityException, which becomes
            // onFailure.
            locationManager.requestLocationUpdates(provider, INTERVAL, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            callback.onFailure(e.message)
            return
        }
        // Set only after registration succeeds, so a failed start leaves the earlier flags as they
        // were.
        started = true
        paused = false
        callback.onStartLocation()
    }

    override fun onLocationChanged(location: AndroidLocation) {
        if (singleUpdate) {
            // Unregisters first; the fix in hand is still converted and delivered below.
            destroy()
        }
        var latitude = location.latitude
        var longitude = location.longitude
        // Converts only inside the mainland. With WGS84 or a null coordType the raw device values
        // pass through.
        if (coordType == CoordType.GCJ02 && !outOfChina(latitude, longitude)) {
            val (dLat, dLng) = gcj02Offset(latitude, longitude)
            latitude += dLat
            longitude += dLng
        }
        // Reports 0.0 before Android O, or when the fix has no vertical accuracy.
        val verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            location.verticalAccuracyMeters.toDouble()
        } else {
            0.0
        }
        callback.onLocationResult(
            Location(
                (coordType ?: CoordType.WGS84).name.lowercase(),
                latitude,
                longitude,
                location.accuracy.toDouble(),
                location.altitude,
                location.speed.toDouble(),
                verticalAccuracy,
                location.accuracy.toDouble()
            )
        )
    }

    /** A foreground client stops asking until [resume]; a background one goes on. */
    override fun pause() {
        // A client with allowBackground keeps its registration, so pause does nothing and
        // isStarted stays true.
        if (started && !paused && !allowBackground) {
            locationManager.removeUpdates(this)
            paused = true
        }
    }

    override fun resume(): Boolean {
        // A client that is not paused is left alone and resume returns false, including after
        // destroy.
        if (!paused) {
            return false
        }
        // Chooses the provider afresh. If none is enabled, onFailure fires and paused stays true,
        // so this returns false.
        startLocation()
        return isStarted
    }

    override fun destroy() {
        // Clears both flags, so a later resume returns false; only startLocation can start the
        // client again.
        locationManager.removeUpdates(this)
        started = false
        paused = false
    }

    private companion object {
        /**
         * Minimum time between updates, in milliseconds, passed to the location manager.
         */
        const val INTERVAL = 1000L
    }
}
