/*
 * Gives WebViewClient.onReceivedError one error type to read, whichever engine failed.
 */
package com.syvonix.lib.applet.tbs

/**
 * A resource load error from either engine: its description and error code.
 */
abstract class WebResourceError {

    abstract fun getDescription(): CharSequence?

    abstract fun getErrorCode(): Int
}
