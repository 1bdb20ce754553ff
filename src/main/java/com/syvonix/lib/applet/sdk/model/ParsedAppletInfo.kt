package com.syvonix.lib.applet.sdk.model

/**
 * The applet a WeChat QR code points at, as the store server reads it: its id and start path.
 */
data class ParsedAppletInfo(val appId: String? = null, val path: String? = null)
