/*
 * Stateless: each call converts one pair, computed in polar form.
 */
package com.syvonix.mop.plugins.maps.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Converts a Baidu (BD-09) coordinate to the GCJ-02 coordinate the other map apps take. */
class CoordinateConverter {

    fun convert(latitude: Double, longitude: Double): Coordinate2 {
        val x = longitude - 0.0065
        val y = latitude - 0.006
        // Shifts the point by fixed offsets, takes its radius and angle with small sine and cosine
        // corrections, then turns them back, passing the sine part (which comes from latitude)
        // first.
        val z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000003 * cos(x * X_PI)
        return Coordinate2(z * sin(theta), z * cos(theta))
    }

    private companion object {
        const val X_PI = Math.PI * 3000.0 / 180.0
    }
}
