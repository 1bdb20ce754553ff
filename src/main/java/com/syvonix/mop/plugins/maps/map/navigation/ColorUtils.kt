/*
 * Converts overlay colour strings to Android colour ints through the applet's colour parser.
 */
package com.syvonix.mop.plugins.maps.map.navigation

import com.syvonix.lib.applet.utils.ColorUtil

/** Colours of map overlays as the applet writes them ("#RRGGBB" or "#RRGGBBAA", alpha last). */
object ColorUtils {

    /** [color] as an Android colour, or [defaultColor] (0xAARRGGBB) when it is missing or not a colour. */
    fun parseColor(color: String?, defaultColor: Long): Int {
        // toInt keeps the low 32 bits, so a Long such as 0xFF333333 becomes the same ARGB Int.
        return ColorUtil.parseRGBA(color, defaultColor.toInt())
    }
}
