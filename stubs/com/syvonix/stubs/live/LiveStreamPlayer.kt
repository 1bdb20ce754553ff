// Stand-in for the live-stream player engine (an outside streaming library) behind
// media/video/live: it keeps what the calls set (source, surface, mute, play state) and reports
// it; nothing is streamed.
package com.syvonix.stubs.live

import android.view.Surface

/** The live-stream player engine: what it was told to play and how, no streaming. */
class LiveStreamPlayer {

    var url: String? = null
    var surface: Surface? = null
    var muted = false
    /** "idle", "playing", "paused" or "stopped". */
    var state = "idle"
        private set

    fun startPlay(url: String?) {
        this.url = url
        state = "playing"
    }

    fun pause() {
        if (state == "playing") state = "paused"
    }

    fun resume() {
        if (state == "paused") state = "playing"
    }

    fun stopPlay() {
        state = "stopped"
    }

    fun isPlaying() = state == "playing"

    /** What the calls set, as the engine reports it. */
    fun report(): Map<String, Any?> = mapOf("url" to url, "state" to state, "muted" to muted, "hasSurface" to (surface != null))
}
