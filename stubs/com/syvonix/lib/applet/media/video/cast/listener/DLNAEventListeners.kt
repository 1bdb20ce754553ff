// Stand-in: the DLNA cast stack's action listeners (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast.listener

/** Told how an action asked of the device went: [onSuccess] with its result, or [onFailed]. */
interface DLNAEventListener<T> {
    fun onFailed(errMsg: String)

    fun onSuccess(result: T)
}

/** Told how a cast to a device went; the result is the cast video's url. */
interface DLNACastEventListener : DLNAEventListener<String>

/** Told how a pause on the device went. */
interface DLNAPauseEventListener : DLNAEventListener<Void?>

/** Told how a play on the device went. */
interface DLNAPlayEventListener : DLNAEventListener<Void?>

/** Told how a seek on the device went; the result is the position (ms). */
interface DLNASeekToEventListener : DLNAEventListener<Long?>

/** Told how a stop on the device went. */
interface DLNAStopEventListener : DLNAEventListener<Void?>
