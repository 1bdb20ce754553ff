/*
 * An engine-neutral answer to an SSL error, free of either engine's types.
 */
package com.syvonix.lib.applet.tbs

/**
 * Answers an SSL error from either engine: go on loading or cancel.
 */
interface SslErrorHandler {

    fun cancel()

    fun proceed()
}
