/*
 * Closes any number of streams, skipping nulls, so cleanup needs no nested try blocks.
 */
package com.syvonix.lib.applet.utils

import java.io.Closeable
import java.io.IOException

/**
 * Stream helpers.
 */
object IoUtils {

    /** Closes each non-null stream, ignoring a failure to close. */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        for (closeable in closeables) {
            // Each close has its own try, so a failure on one stream still lets the later ones
            // close.
            try {
                closeable?.close()
            } catch (e: IOException) {
                // nothing to do: the stream is done with either way
            }
        }
    }
}
