/*
 * Shared lifecycle and coordinate conversion for location clients: started is set by
 * onStartLocation and cleared by stopLocation, paused by pause and resume, destroyed once by
 * destroy, and isStarted is true only when started is set and the other two are not. A subclass's
 * startLocation asks its SDK; pause stops it, resume asks again, destroy ends it.
 * convertCoordinate adds or subtracts an offset computed from polynomials at the given position.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Base of the map SDKs' location clients: keeps the request's settings ([singleUpdate], background,
 * [highAccuracy], the [coordType] asked, the [callback]) and the started / paused / destroyed state
 * behind [ILocationClient]; a subclass asks its SDK in [startLocation], calls [onStartLocation] once
 * the SDK has taken the request and removes its listener in [stopLocation]. [convertCoordinate]
 * turns a position between WGS-84 and GCJ-02.
 */
abstract class AbstractLocationClient(
    protected val singleUpdate: Boolean,
    override val allowBackground: Boolean,
    protected val highAccuracy: Boolean,
    protected val coordType: CoordType?,
    protected val callback: LocationCallback
) : ILocationClient {

    private var started = false
    private var paused = false
    private var destroyed = false

    override val isStarted: Boolean
        get() = started && !paused && !destroyed

    /** The SDK has taken the request: the client counts as started and the callback is told. */
    protected fun onStartLocation() {
        started = true
        paused = false
        callback.onStartLocation()
    }

    /** Positions stop coming; a subclass removes its SDK listener after calling this. */
    open fun stopLocation() {
        started = false
    }

    /** A client that may not go on in the background stops until [resume]. */
    override fun pause() {
        // A client allowed in the background, or not started, is left alone; paused is what lets
        // resume restart it later.
        if (isStarted && !allowBackground) {
            stopLocation()
            paused = true
        }
    }

    /**
     * Only a paused, undestroyed client restarts; the result is true only if startLocation called
     * onStartLocation before returning, so an SDK that confirms later reports false here.
     */
    override fun resume(): Boolean {
        if (!paused || destroyed) {
            return false
        }
        paused = false
        startLocation()
        return isStarted
    }

    /**
     * A destroyed client never resumes, as destroyed is never cleared.
     */
    override fun destroy() {
        stopLocation()
        destroyed = true
    }

    /** [coord] given in [from], in [to] (positions outside the Chinese mainland stay as they are). */
    protected fun convertCoordinate(coord: Coordinate, from: CoordType, to: CoordType): Coordinate {
        // Example: lat 48.85, lng 2.35 lies west of the 72.004 bound, so it comes back unchanged;
        // equal systems also return coord itself.
        if (from == to || outOfChina(coord.latitude, coord.longitude)) {
            return coord
        }
        // The offset is taken at coord in both directions, so GCJ-02 to WGS-84 subtracts the
        // offset found at the shifted position.
        val (dLat, dLng) = gcj02Offset(coord.latitude, coord.longitude)
        return if (to == CoordType.GCJ02) {
            Coordinate(coord.latitude + dLat, coord.longitude + dLng)
        } else {
            Coordinate(coord.latitude - dLat, coord.longitude - dLng)
        }
    }

    internal companion object {
        private const val A = 6378245.0
        private const val EE = 0.00669342162296594323

        fun outOfChina(lat: Double, lng: Double) = lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

        /** The GCJ-02 offset (degrees of latitude and longitude) at the position. */
        fun gcj02Offset(lat: Double, lng: Double): Pair<Double, Double> {
            // The polynomials work on offsets from lng 105, lat 35: lat 39.9, lng 116.4 gives x =
            // 11.4, y = 4.9.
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
            // The raw results become degrees through A, EE and the latitude; cos(radLat) divides
            // dLng, so one raw value is a larger longitude shift at higher latitude.
            val radLat = lat / 180.0 * PI
            val magic = 1 - EE * sin(radLat) * sin(radLat)
            val sqrtMagic = sqrt(magic)
            dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
            dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
            return dLat to dLng
        }
    }
}
