package com.syvonix.mop.plugins.maps.map.model

/**
 * A coordinate as the plug-in passes it between the applet's calls and the map providers
 * (latitude and longitude in degrees).
 */
data class LatLng(val latitude: Double, val longitude: Double)
