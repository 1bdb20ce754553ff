/*
 * Turns color strings into Android ARGB ints, and judges or blends colors. parseRGB is the strict
 * parser; parseRGBSafely and parseRGBA wrap it with fallbacks, and parseRGBA adds the eight-digit
 * form with alpha last.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Color

/** Color helpers. */
object ColorUtil {

    /** True when the color's luminance is above the middle, so dark content reads well on it. */
    @JvmStatic
    fun isLightColor(color: Int): Boolean {
        // The weighted sum ranges from 0 to 255 and ignores alpha. Pure green gives 149.7, which
        // is light; pure red gives 76.2, which is dark.
        val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return luminance >= 128
    }

    /** An Android color string ("#RRGGBB", "#AARRGGBB", a color name); black when it isn't one. */
    @JvmStatic
    fun parseColor(color: String?): Int = try {
        Color.parseColor(color)
    } catch (e: Exception) {
        Color.BLACK
    }

    /** A CSS color "#RGB" or "#RRGGBB" (opaque); anything else throws IllegalArgumentException. */
    @JvmStatic
    fun parseRGB(color: String?): Int {
        // Surrounding spaces and one leading "#" are dropped. A null throws like a bad string.
        val hex = color?.trim()?.removePrefix("#") ?: throw IllegalArgumentException("no color")
        val full = when (hex.length) {
            // Each digit is doubled: "f80" becomes "ff8800".
            3 -> hex.map { "$it$it" }.joinToString("")
            6 -> hex
            else -> throw IllegalArgumentException("not a color: $color")
        }
        // Full alpha is or-ed in, so "ff8800" gives 0xFFFF8800. A non-hex digit makes toLong throw
        // NumberFormatException, which is an IllegalArgumentException.
        return (0xff000000.toInt()) or full.toLong(16).toInt()
    }

    /** [parseRGB], white when [color] isn't one. */
    @JvmStatic
    fun parseRGBSafely(color: String?): Int = try {
        parseRGB(color)
    } catch (e: Exception) {
        Color.WHITE
    }

    /** A CSS color "#RGB", "#RRGGBB" or "#RRGGBBAA" (alpha last); white when it isn't one. */
    @JvmStatic
    fun parseRGBA(color: String?): Int = parseRGBA(color, Color.WHITE)

    /** [parseRGBA], [defaultColor] when [color] isn't one. */
    @JvmStatic
    fun parseRGBA(color: String?, defaultColor: Int): Int {
        val hex = color?.trim()?.removePrefix("#") ?: return defaultColor
        return try {
            if (hex.length == 8) {
                val rgb = hex.substring(0, 6).toLong(16).toInt()
                // Alpha moves from the end to the top byte: "ff880080" gives 0x80FF8800.
                val alpha = hex.substring(6).toInt(16)
                (alpha shl 24) or rgb
            } else {
                parseRGB(color)
            }
        } catch (e: Exception) {
            defaultColor
        }
    }

    /** [color] laid over the opaque [background]: the opaque color that shows. */
    @JvmStatic
    fun composeColor(color: Int, background: Int): Int {
        // Alpha 255 keeps color's channels and alpha 0 gives the background's. The background's
        // own alpha is ignored, and Color.rgb always makes the result opaque.
        val alpha = Color.alpha(color) / 255f
        fun mix(front: Int, back: Int) = (front * alpha + back * (1 - alpha)).toInt()
        return Color.rgb(
            mix(Color.red(color), Color.red(background)),
            mix(Color.green(color), Color.green(background)),
            mix(Color.blue(color), Color.blue(background))
        )
    }
}
