// Stands in for the text formatter of the wheel-picker library (zyyoona7's WheelPicker) that the
// SDK carries shaded under its own package; that library is served only by JitPack, which can't be
// had here. Only the member the project's formatters override is kept, named for what it does.
package com.syvonix.lib.applet.externallib.wheel.formatter

/**
 * Turns a wheel's item into the text the wheel shows: [formatText] gives an item's shown value (its
 * `toString()` is drawn).
 */
abstract class TextFormatter<T> {

    abstract fun formatText(item: T): Any?
}
