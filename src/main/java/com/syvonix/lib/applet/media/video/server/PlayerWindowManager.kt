/*
 * Moves video players into and out of full screen, keeping one PlayerWindow per activity. Entering
 * remembers the player's parent, index and layout params, then puts it on the window's decor view
 * at full size. Exiting puts it back in that parent. Each change is reported to every registered
 * callback with state code 1 for entering and 0 for leaving.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.VideoPlayer
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Full screen for the video players: each screen's [PlayerWindow] lifts a player out of its page to
 * fill the screen and puts it back; the registered callbacks are told of each change.
 */
object PlayerWindowManager {

    /** Told when a player ([playerId]) enters or leaves full screen ([stateCode] 1 entered, 0 left). */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(stateCode: Int, videoPlayer: VideoPlayer, playerId: String, isFullscreen: Boolean, extra: Int)
    }

    /**
     * A copy-on-write list, so a callback may unregister itself while the list is being notified.
     */
    private val callbacks = CopyOnWriteArrayList<OnFullscreenStateCallback>()
    /**
     * Weak keys, so a destroyed activity's window can be collected.
     */
    private val windows = WeakHashMap<Activity, PlayerWindow>()

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        callbacks.addIfAbsent(callback)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        callbacks.remove(callback)
    }

    /** The full-screen window of [activity]. */
    fun obtainPlayerWindow(activity: Activity): PlayerWindow = windows.getOrPut(activity) { PlayerWindow(activity) }

    /** One screen's full-screen window: the player filling it, if any. */
    class PlayerWindow internal constructor(activity: Activity) {

        /**
         * Weak, so the window stored as a map value does not keep its own key activity alive.
         */
        private val activity = WeakReference(activity)

        var fullscreenPlayer: VideoPlayer? = null
            private set

        private var home: ViewGroup? = null
        private var homeIndex = 0
        private var homeParams: ViewGroup.LayoutParams? = null

        /** Lifts [player] out of its page over the whole screen. */
        fun enterFullscreen(player: VideoPlayer) {
            // Entering again with the player already in full screen does nothing.
            if (fullscreenPlayer === player) return
            // A window holds at most one full-screen player, so the previous one is sent back to
            // its page first.
            fullscreenPlayer?.let { exitFullscreen(it) }
            val parent = player.parent as? ViewGroup
            home = parent
            // The slot is remembered so exitFullscreen can put the player back in the same place.
            // A player with no parent gets 0.
            homeIndex = parent?.indexOfChild(player) ?: 0
            homeParams = player.layoutParams
            parent?.removeView(player)
            (activity.get()?.window?.decorView as? ViewGroup)?.addView(player, FrameLayout.LayoutParams(-1, -1))
            player.isFullScreen = true
            fullscreenPlayer = player
            notify(1, player, true)
        }

        /** Puts [player] back in its page. */
        fun exitFullscreen(player: VideoPlayer) {
            if (fullscreenPlayer !== player) return
            (player.parent as? ViewGroup)?.removeView(player)
            // The index is clamped to the current child count. For example, saved index 3 with
            // only 2 children left inserts at 2. With no saved parent, the player is not
            // reattached.
            home?.addView(player, homeIndex.coerceAtMost(home!!.childCount), homeParams)
            home = null
            player.isFullScreen = false
            fullscreenPlayer = null
            notify(0, player, false)
        }

        private fun notify(stateCode: Int, player: VideoPlayer, fullscreen: Boolean) {
            // The extra argument is always 0.
            callbacks.forEach { it.onFullscreenStateChanged(stateCode, player, player.playerId, fullscreen, 0) }
        }
    }
}
