/*
 * Callback pair for one unpack job: success, or failure with a reason text.
 */
package com.syvonix.lib.applet.utils

/**
 * Told once when an archive has been unpacked, or why it could not be.
 */
interface UnzipListener {
    fun onSuccess()

    fun onFailure(info: String)
}
