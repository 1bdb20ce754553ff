// Stand-in for the SDK maker's logging library (com.syvonix.xlog), a closed library that can't be
// had; it holds only the level constant the SDK reads, valued as android.util.Log.INFO (4).
package com.syvonix.xlog

/** The log levels of the maker's logger, compared as numbers (lower logs more). */
object XLogLevel {
    const val LEVEL_INFO = 4
}
