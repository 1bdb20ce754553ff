/*
 * Receives network availability and type together in a single call.
 */
package com.syvonix.lib.applet.utils

/**
 * Told by the screen's network monitor when the network comes, goes or changes type.
 */
interface NetworkChangeCallback {

    fun onNetworkChanged(isNetworkAvailable: Boolean, networkType: String)
}
