/*
 * Computes the distance in metres between two LatLng points with the haversine formula, treating
 * the earth as a sphere of EARTH_RADIUS.
 */
package com.syvonix.mop.plugins.maps.map.navigation

import com.syvonix.mop.plugins.maps.map.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** The distance in metres between two coordinates along the earth's surface (haversine). */
object DistanceCalculator {

    private const val EARTH_RADIUS = 6378137.0

    fun getDistance(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        // h is the haversine of the central angle and lies in 0..1, so two equal points give h = 0
        // and a distance of 0.
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        // The central angle, 2·asin(√h), times the radius gives the arc length in metres.
        return 2 * EARTH_RADIUS * asin(sqrt(h))
    }
}
