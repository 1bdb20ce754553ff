package com.syvonix.lib.applet.media.video.cast.ui

/**
 * The casting bar of a video player while it casts: its [state] (connecting, casting, playing,
 * paused, failed, stopped), whether its status view is hidden, and the device's progress and
 * buffer (ms). [isCasting] tells whether some bar casts.
 */
internal class CastingBottomBarUIController {

    enum class State { IDLE, CONNECTING, CASTING, PLAYING, PAUSED, FAILED, STOPPED }

    var state = State.IDLE
        private set

    var statusViewHidden = true
        private set

    var progress = 0L
        private set

    var buffer = 0L
        private set

    fun castConnectingUIShow() {
        state = State.CONNECTING
    }

    /** Hides ([hide]) or shows the casting status view; [connecting] when it shows for a cast being connected. */
    fun setCastingStatusViewHide(hide: Boolean, connecting: Boolean) {
        statusViewHidden = hide
        if (!hide && connecting) state = State.CONNECTING
    }

    fun castFailedUIShow() {
        state = State.FAILED
        if (casting === this) casting = null
    }

    fun castingUIShow() {
        state = State.CASTING
        casting = this
    }

    fun updateProgressBar(position: Long) {
        progress = position
    }

    fun updateBufferBar(position: Long) {
        buffer = position
    }

    fun onCastPlay() {
        state = State.PLAYING
    }

    fun onCastPause() {
        state = State.PAUSED
    }

    fun onCastStop() {
        state = State.STOPPED
        if (casting === this) casting = null
    }

    companion object {
        private var casting: CastingBottomBarUIController? = null

        /** Whether a bar casts (from its cast's success to its stop or failure). */
        fun isCasting(): Boolean = casting != null
    }
}
