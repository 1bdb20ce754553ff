/*
 * Immutable latitude and longitude pair whose toString prints the name "Coordinate".
 */
package com.syvonix.mop.plugins.maps.location

data class Coordinate2(
    val latitude: Double,
    val longitude: Double
) {
    override fun toString(): String = "Coordinate(latitude=$latitude, longitude=$longitude)"
}
