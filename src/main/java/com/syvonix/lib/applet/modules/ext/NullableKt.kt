package com.syvonix.lib.applet.modules.ext

/**
 * This value, or [default] when it is null: `sequence ifNull -1`.
 */
infix fun <T> T?.ifNull(default: T): T = this ?: default

/**
 * True when this value is null or equals [value]: `sequence.isNullOrEqual(0)`.
 */
fun <T> T?.isNullOrEqual(value: T): Boolean = this == null || this == value

/** This text, or "" when it is null. */
fun String?.toNonNullString(): String = this ?: ""

/**
 * Runs [action] on each item of a copy of this collection, so an action may add or remove items
 * (a callback removing itself) while it runs.
 */
fun <T> Iterable<T>.forEachItem(action: (T) -> Unit) = toList().forEach(action)

/** This number, or 0 when null. */
fun Int?.toIntOrZero(): Int = this ?: 0

/** This value, or [other] when null. */
fun <T> T?.or(other: T): T = this ?: other
