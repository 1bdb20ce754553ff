package com.syvonix.mop.plugins.modules.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import android.location.Location as AndroidLocation

/**
 * The device's own location client, on Android's location manager; the SDK makes it by name
 * (`LocationClientLoader.newLocationClient`). [singleUpdate] ends it after the first position,
 * [allowBackground] keeps it going while the screen is paused, [highAccuracy] takes GPS before the
 * network's fix. The device gives WGS-84 positions, and they are reported as such whatever
 * [coordType] was asked for.
 */
class LocationClient(
    context: Context,
    private val singleUpdate: Boolean,
    override val allowBackground: Boolean,
    private val highAccuracy: Boolean,
    private val coordType: CoordType?,
    private val callback: LocationCallback
) : ILocationClient, LocationListener {

    private val locationManager = context.applicationContext.getSystemService(LocationManager::class.java)
    private var started = false
    private var paused = false

    override val isStarted: Boolean
        get() = started && !paused

    /** Asks the first enabled provider for a position a second; fails when none is enabled or allowed. */
    override fun startLocation() {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val provider = (if (highAccuracy) providers else providers.reversed())
            .firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            callback.onFailure("location service is disabled")
            return
        }
        try {
            locationManager.requestLocationUpdates(provider, INTERVAL, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            callback.onFailure(e.message)
            return
        }
        started = true
        paused = false
        callback.onStartLocation()
    }

    override fun onLocationChanged(location: AndroidLocation) {
        if (singleUpdate) {
            destroy()
        }
        val verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            location.verticalAccuracyMeters.toDouble()
        } else {
            0.0
        }
        callback.onLocationResult(
            Location(
                CoordType.WGS84.name.lowercase(),
                location.latitude,
                location.longitude,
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
        if (started && !paused && !allowBackground) {
            locationManager.removeUpdates(this)
            paused = true
        }
    }

    override fun resume(): Boolean {
        if (!paused) {
            return false
        }
        startLocation()
        return isStarted
    }

    override fun destroy() {
        locationManager.removeUpdates(this)
        started = false
        paused = false
    }

    private companion object {
        const val INTERVAL = 1000L
    }
}
