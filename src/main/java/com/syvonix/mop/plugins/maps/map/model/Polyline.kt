/*
 * points is read-only from Kotlin; dottedLine and arrowLine default to false, and the other fields
 * stay null when not sent.
 */
package com.syvonix.mop.plugins.maps.map.model

/** A line as the applet gives it: points, colour(s), width in dp, dotted or arrow line, and its layer. */
class Polyline {
    val points: List<LatLng>? = null
    var color: String? = null
    var colorList: List<String>? = null
    var width: Float? = null
    var dottedLine: Boolean = false
    var arrowLine: Boolean = false
    var arrowIconPath: String? = null
    var zIndex: Float? = null
    var level: String? = null
}
