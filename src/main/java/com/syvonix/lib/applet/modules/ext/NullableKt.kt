package com.syvonix.lib.applet.modules.ext

/**
 * This value, or [default] when it is null: `sequence ifNull -1`.
 */
infix fun <T> T?.ifNull(default: T): T = this ?: default

/**
 * True when this value is null or equals [value]: `sequence.isNullOrEqual(0)`.
 */
fun <T> T?.isNullOrEqual(value: T): Boolean = this == null || this == value
