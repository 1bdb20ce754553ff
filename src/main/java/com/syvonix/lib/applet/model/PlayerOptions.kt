/*
 * Gson-shaped options for a page video element, with defaults for each field the page leaves out.
 */
package com.syvonix.lib.applet.model

/**
 * A page's video element as the page hands it over (insertVideoPlayer, updateVideoPlayer): its
 * player id, source, place over the page (dp) and how it plays.
 */
class PlayerOptions(
    val videoPlayerId: String,
    val src: String? = null,
    val position: Position? = null,
    val autoplay: Boolean = false,
    val loop: Boolean = false,
    val muted: Boolean = false,
    val initialTime: Double = 0.0,
    /** Set when the player is drawn in the page's own layer (an embedded widget), not over it. */
    var isSameLayer: Boolean = false
) {
    /**
     * A side that is left out defaults to 0.
     */
    class Position(val left: Float = 0f, val top: Float = 0f, val width: Float = 0f, val height: Float = 0f)
}
