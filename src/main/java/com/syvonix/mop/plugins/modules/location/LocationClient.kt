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
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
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

    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var started = false
    private var paused = false

    override val isStarted: Boolean
        get() = started && !paused

    /** Asks the first enabled provider for positions; fails when none is enabled or allowed. */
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
        var latitude = location.latitude
        var longitude = location.longitude
        if (coordType == CoordType.GCJ02 && !outOfChina(latitude, longitude)) {
            val (dLat, dLng) = gcj02Offset(latitude, longitude)
            latitude += dLat
            longitude += dLng
        }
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
        const val A = 6378245.0
        const val EE = 0.00669342162296594323

        fun outOfChina(lat: Double, lng: Double) = lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

        /** The GCJ-02 offset (degrees of latitude and longitude) of the WGS-84 position. */
        fun gcj02Offset(lat: Double, lng: Double): Pair<Double, Double> {
            val x = lng - 105.0
            val y = lat - 35.0
            var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
            var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
            val radLat = lat / 180.0 * PI
            val magic = 1 - EE * sin(radLat) * sin(radLat)
            val sqrtMagic = sqrt(magic)
            dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
            dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            return dLat to dLng
        }
    }
}
