// Stand-in: the DLNA cast stack's action listeners (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast.listener

/** Told how a cast to a device went; [onSuccess] gets the cast video's url. */
interface DLNACastEventListener {
    fun onFailed(errMsg: String)

    fun onSuccess(result: String)
}

/** Told how a pause on the device went. */
interface DLNAPauseEventListener {
    fun onFailed(errMsg: String)

    fun onSuccess(result: Void?)
}

/** Told how a play on the device went. */
interface DLNAPlayEventListener {
    fun onFailed(errMsg: String)

    fun onSuccess(result: Void?)
}

/** Told how a seek on the device went; [onSuccess] gets the position (ms). */
interface DLNASeekToEventListener {
    fun onFailed(errMsg: String)

    fun onSuccess(result: Long?)
}

/** Told how a stop on the device went. */
interface DLNAStopEventListener {
    fun onFailed(errMsg: String)

    fun onSuccess(result: Void?)
}
