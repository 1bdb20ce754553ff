package com.syvonix.lib.applet.main.load

/**
 * Pairs optional data with an optional error; hasData checks the data only.
 */
open class LoadResult<out T : Any, out E : Any>(
    val data: T?,
    val error: E?
) {
    val hasData: Boolean
        get() = data != null

    companion object
}
