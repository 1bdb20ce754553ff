/*
 * Circle data from the page; the centre and radius default to 0 when absent, and the style fields
 * stay null.
 */
package com.syvonix.mop.plugins.maps.map.model

/** A circle as the applet gives it: centre, radius in metres, outline width (dp) and colour, fill colour, and its layer. */
class Circle {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var radius: Double = 0.0
    var color: String? = null
    var fillColor: String? = null
    var strokeWidth: Float? = null
    var zIndex: Float? = null
    var level: String? = null
}
