package com.syvonix.lib.applet.media.video.client

import android.content.Context
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import org.json.JSONObject

/**
 * A page's hold on one of its video players: it plays what the page asks ([open], [operate]) and
 * sends the player's events ("onVideoPlay", "onVideoPause", "onVideoEnded", ...) to the applet's
 * service for the page it belongs to.
 */
class PlayerContext(private val context: Context, private val player: VideoPlayer) {

    private var id: String = player.playerId
    private var page = 0
    private var sourceId: String? = null
    private var restored = false

    val playerId: String get() = id

    init {
        player.listener = VideoPlayer.Listener { _, event, detail -> sendEvent(event, detail) }
    }

    fun videoPlayer(): VideoPlayer = player

    fun getPageId(): Int = page

    fun setPageId(pageId: Int) {
        page = pageId
    }

    fun setPlayerId(playerId: String) {
        id = playerId
    }

    /** The source the player was opened on. */
    fun getSourceId(): String? = sourceId

    /** True when the context was moved over from an earlier page rather than made for this one. */
    fun isRestored() = restored

    fun setRestored(restored: Boolean) {
        this.restored = restored
    }

    /** A context can be moved to another page while its player is not released. */
    fun isReusable(): Boolean = !player.isReleased

    /** Leaves full screen and stops telling the old page of the player's events, before a move. */
    fun reset() {
        (context as? FinAppHomeActivity)?.let { PlayerWindowManager.obtainPlayerWindow(it).exitFullscreen(player) }
        restored = false
    }

    /** Opens [src] as the page's video element says. */
    fun open(src: String, autoplay: Boolean, loop: Boolean, muted: Boolean, initialTime: Double) {
        sourceId = src
        player.open(src, autoplay, loop, muted, initialTime)
    }

    /**
     * Runs the page's operation [type] ("play", "pause", "stop", "seek" with data.position,
     * "playbackRate" with data.rate, "requestFullScreen", "exitFullScreen"); false for one it
     * doesn't know.
     */
    fun operate(type: String, data: JSONObject?): Boolean {
        when (type) {
            "play" -> player.play()
            "pause" -> player.pause()
            "stop" -> player.stop()
            "seek" -> player.seek(data?.optDouble("position", 0.0) ?: 0.0)
            "playbackRate" -> player.setSpeed(data?.optDouble("rate", 1.0)?.toFloat() ?: 1f)
            "requestFullScreen" -> (context as? FinAppHomeActivity)?.let { PlayerWindowManager.obtainPlayerWindow(it).enterFullscreen(player) }
            "exitFullScreen" -> (context as? FinAppHomeActivity)?.let { PlayerWindowManager.obtainPlayerWindow(it).exitFullscreen(player) }
            else -> return false
        }
        return true
    }

    fun release() {
        reset()
        (player.parent as? android.view.ViewGroup)?.removeView(player)
        player.release()
    }

    private fun sendEvent(event: String, detail: Map<String, Any?>) {
        val activity = context as? FinAppHomeActivity ?: return
        val name = "onVideo" + event.replaceFirstChar { it.uppercase() }
        val params = JSONObject().put("videoPlayerId", id).put("data", JSONObject(detail))
        activity.notifyServiceSubscribeHandler(name, params.toString(), page)
    }
}
