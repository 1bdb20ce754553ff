/*
 * Small generic helpers: membership tests, unchecked and checked casts, and a notify loop that
 * tolerates observers changing their own list.
 */
package com.syvonix.lib.applet.modules.ext

/**
 * True when this value equals one of [values].
 */
fun <T> T.isOneOf(vararg values: T): Boolean = this in values

/**
 * Renamed for the JVM because the vararg overload also compiles to a method taking an array, and
 * the two signatures would clash. This one takes an existing array directly.
 */
@JvmName("isOneOfArray")
fun <T> T.isOneOf(values: Array<out T>): Boolean = this in values

/**
 * This value cast to [T] with no check; a wrong type fails where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T

/**
 * This value as [T] when it is one, else [default]'s value (also for null).
 */
inline fun <reified T> Any?.castOrElse(default: () -> T): T = this as? T ?: default()

/** [value] as a [T], unchecked: for a value the caller knows to be one (the applet screen a module was made with). */
@Suppress("UNCHECKED_CAST")
fun <T> rawCast(value: Any?): T = value as T

/** This value as a [T], unchecked (the context a view was made with, known to be a screen). */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.justAs(): T = this as T

/** Tells each of these observers [action], going through a copy so an observer may remove itself. */
fun <T> Iterable<T>.notifyObservers(action: (T) -> Unit) {
    // Because the loop walks a copy, an observer that removes itself or adds another does not
    // disturb it. Observers added during the loop are not told this time.
    toList().forEach(action)
}
