package com.syvonix.lib.applet.sdk.location.model

/**
 * A position as the applet gets it: its coordinate system ([coordType], "gcj02" or "wgs84"),
 * latitude and longitude in degrees, accuracies and altitude in metres, speed in metres a second.
 */
data class Location(
    val coordType: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Double,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
)
