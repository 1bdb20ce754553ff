package com.syvonix.lib.applet.sdk.location

/** A position's latitude and longitude in degrees, in whatever system its user knows it to be in. */
data class Coordinate(val latitude: Double, val longitude: Double)
