/*
 * Service that keeps the video players for the applet screens. Its binder caches one player per
 * applet id, page id and player id, and makes a new one when none exists or the cached one is
 * released. Destroying the service releases every player.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.media.video.IPlayerBinder
import com.syvonix.lib.applet.media.video.VideoPlayer

/**
 * The video player service of the applet screens' process: it keeps the pages' players, by applet,
 * page and player id, while the screens come and go.
 */
class PlayerService : Service() {

    private val binder = PlayerBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // All players are released before the service itself is torn down.
        binder.releaseAll()
        super.onDestroy()
    }

    /** The service's binder, local to the screens' process: it hands out the players. */
    inner class PlayerBinder : IPlayerBinder.Stub() {

        /**
         * Keyed by applet id, page id and player id, so equal ids on different pages or applets
         * get separate players.
         */
        private val players = HashMap<Triple<String, Int, String>, VideoPlayer>()

        /** The player [playerId] of page [pageId] of applet [appId], made when there is none (or it was released). */
        fun getPlayer(appId: String, pageId: Int, playerId: String): VideoPlayer {
            val key = Triple(appId, pageId, playerId)
            // A released player stays in the map until it is replaced here under the same key.
            return players[key]?.takeUnless { it.isReleased }
                ?: VideoPlayer(this@PlayerService, playerId).also { players[key] = it }
        }

        fun releaseAll() {
            players.values.forEach { it.release() }
            // The map is cleared, so a later getPlayer builds fresh players.
            players.clear()
        }
    }
}

/** The player [playerId] of page [pageId] of applet [appId], from the service's local binder. */
internal fun IPlayerBinder.getPlayer(appId: String, pageId: Int, playerId: String): VideoPlayer =
    (this as PlayerService.PlayerBinder).getPlayer(appId, pageId, playerId)
