// Stand-in for the live-stream pusher engine (an outside streaming library) behind
// media/video/live: it keeps what the calls set (push url, camera side, mute, push state) and
// reports it; nothing is captured or streamed.
package com.syvonix.stubs.live

import android.view.Surface

/** The live-stream pusher engine: what it was told to push and how, no streaming. */
class LiveStreamPusher {

    var url: String? = null
    var surface: Surface? = null
    var muted = false
    var frontCamera = true
        private set
    /** "idle", "pushing", "paused" or "stopped". */
    var state = "idle"
        private set

    fun startPush(url: String?) {
        this.url = url
        state = "pushing"
    }

    fun pausePush() {
        if (state == "pushing") state = "paused"
    }

    fun resumePush() {
        if (state == "paused") state = "pushing"
    }

    fun stopPush() {
        state = "stopped"
    }

    fun switchCamera() {
        frontCamera = !frontCamera
    }

    /** What the calls set, as the engine reports it. */
    fun report(): Map<String, Any?> =
        mapOf("url" to url, "state" to state, "muted" to muted, "frontCamera" to frontCamera, "hasSurface" to (surface != null))
}
