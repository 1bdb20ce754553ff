/*
 * Numeric helpers: comparisons and defaults that tolerate null, plus dp and pixel conversions that
 * hand off to Context extensions.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

/**
 * 扩展方法,通用性强,与业务无关
 */

fun Int?.isLessThan(integer: Int) : Boolean{
    // Null counts as less than any bound.
    return this == null || this < integer
}

/**
 * Compares decimal text, so 123.startsWithNumber(12) is true.
 */
fun <T: Number> T?.startsWithNumber(number: T) = this.toString().startsWith(number.toString())

fun Number.pixels2dp(context: Context) = this.toFloat() / context.density

/**
 * Long, Double and Float get a zero of their own type, and any other type gets the Int 0.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T: Number> T?.orZero(): T =
    this ?: when (T::class) { Long::class -> 0L; Double::class -> 0.0; Float::class -> 0f; else -> 0 } as T

fun Number.dp2pixelsF(context: Context) = context.dp2pixelsF(this)

fun Number.dp2pixels(context: Context) = context.dip(this.toFloat())

fun Double.orIfNaN(otherwise: Number): Double {
    return if (this.isNaN()) {
        otherwise.toDouble()
    } else {
        this
    }
}

fun <T: Number> T?.coalesce(number: T): T = this ?: number
