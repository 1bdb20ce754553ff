// Stands in for the text formatter of the wheel-picker library (zyyoona7's WheelPicker) that the
// SDK carries shaded under its own package; that library is served only by JitPack, which can't be
// had here. Only the member the project's formatters override is kept, under its shaded name.
package com.syvonix.lib.applet.externallib.wheel.c

/**
 * Turns a wheel's item into the text the wheel shows: [b] gives the shown value of an item (its
 * `toString()` is drawn).
 */
abstract class a<T> {

    abstract fun b(item: T): Any?
}
