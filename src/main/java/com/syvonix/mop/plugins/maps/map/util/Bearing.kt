/*
 * Folds any rotation into a single turn, so bearings compare and display alike.
 */
package com.syvonix.mop.plugins.maps.map.util

/** A map's rotation in degrees brought into [0, 360): -90 becomes 270 and 725 becomes 5. */
fun normalizeBearing(degrees: Float): Float {
    // Kotlin's % keeps the sign of degrees, so -90 % 360 is -90, and the negative case adds 360.
    val angle = degrees % 360
    return if (angle < 0) angle + 360f else angle
}
