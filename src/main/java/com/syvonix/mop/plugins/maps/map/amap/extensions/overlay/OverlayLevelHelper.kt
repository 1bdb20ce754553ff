/*
 * Turns the applet's stacking attributes into a zIndex on AMap overlay option builders, changing
 * the builder in place and handing back the same object.
 */
package com.syvonix.mop.plugins.maps.map.amap.extensions.overlay

import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions

/**
 * Stacks a line, polygon or circle by the applet's `level` ("aboveroads", "abovebuildings",
 * "abovelabels", higher in that order) or, without one, by its `zIndex`.
 */
object OverlayLevelHelper {

    fun <T> applyLevel(options: T, zIndex: Float?, level: String?): T {
        // A known level wins over zIndex: level "abovelabels" with zIndex 9 gives 3. An unknown or
        // null level uses zIndex, and when that is null as well the elvis returns the options
        // untouched.
        val z = when (level) {
            "aboveroads" -> 1f
            "abovebuildings" -> 2f
            "abovelabels" -> 3f
            else -> zIndex
        } ?: return options
        // Option types other than these three pass through unchanged.
        when (options) {
            is PolylineOptions -> options.zIndex(z)
            is PolygonOptions -> options.zIndex(z)
            is CircleOptions -> options.zIndex(z)
        }
        return options
    }
}
