/*
 * points has no setter in Kotlin and starts null; it is filled only when the attributes are
 * parsed.
 */
package com.syvonix.mop.plugins.maps.map.model

/** A polygon as the applet gives it: points, outline width (dp) and colour, fill colour, and its layer. */
class Polygon {
    val points: List<LatLng>? = null
    var strokeWidth: Float? = null
    var strokeColor: String? = null
    var fillColor: String? = null
    var zIndex: Float? = null
    var level: String? = null
}
