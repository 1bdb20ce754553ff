/*
 * Keeps one PlayerContext per app id, page id and player id, each backed by a VideoPlayer obtained
 * from a bound PlayerService. createPlayerContext is the entry point: it reserves an empty Wrapper
 * for the key, then either reuses a passed history context or binds the service and builds a new
 * context once the binder arrives. Work that needs the binder before it connects waits in
 * onConnectedTasks, which onServiceConnected drains in order. The other public methods read, wait
 * on or release cached entries by the same key.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.media.video.IPlayerBinder
import com.syvonix.lib.applet.media.video.PlayerSettings
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.modules.ext.getCurrentAppId
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.StorageUtil
import java.util.LinkedList

object PlayerServiceManager {

    private const val TAG = "PlayerServiceManager"

    private var playerBinder: IPlayerBinder? = null

    /**
     * The binder is stored before the queue is drained, because each queued Runnable reads
     * playerBinder and does nothing while it is null.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val playerBinder = IPlayerBinder.Stub.asInterface(service)
            try {
                // linkToDeath lets deathRecipient clear playerBinder when the service process
                // dies; a failure here is only printed and the binder is still stored.
                playerBinder.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            this@PlayerServiceManager.playerBinder = playerBinder
            // Tasks run in the order they were queued, and poll removes each one, so the queue
            // ends empty, which is what isConnecting checks.
            while (onConnectedTasks.isNotEmpty()) {
                onConnectedTasks.poll()?.run()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    private val deathRecipient = IBinder.DeathRecipient {
        // Once cleared, isReady returns false, so the next bindService call binds the service
        // again.
        playerBinder = null
    }

    private var onConnectedTasks = LinkedList<Runnable>()

    /*
        appId-pageId-playerId : player
     */
    private val playerCache: HashMap<Key, Wrapper> = HashMap()

    /**
     *  播放器能够操作吗
     */
    fun isReady(): Boolean {
        return playerBinder?.asBinder()?.isBinderAlive == true
    }

    /**
     * A non-empty queue is taken to mean a bind is in flight, so no second bind is started.
     */
    private fun isConnecting(): Boolean {
        return onConnectedTasks.isNotEmpty()
    }

    /**
     * With a live binder onReady runs at once; while a bind is pending it is queued; otherwise the
     * service is bound and started with the application context and onReady is queued.
     */
    private fun bindService(context: Context, onReady: IPlayerBinder.() -> Unit) {
        when {
            isReady() -> {
                onReady(playerBinder!!)
            }
            isConnecting() -> {
                onConnectedTasks.add(Runnable {
                    playerBinder?.apply {
                        onReady(this)
                    }
                })
            }
            else -> {
                Intent(context.applicationContext, PlayerService::class.java).run {
                    context.applicationContext.bindService(this, connection, Context.BIND_AUTO_CREATE)
                    // Starting the service as well as binding it keeps it running after the
                    // connection is unbound.
                    context.applicationContext.startService(this)
                    onConnectedTasks.add(Runnable {
                        playerBinder?.apply {
                            onReady(this)
                        }
                    })
                }
            }
        }
    }

    private fun obtainPlayer(context: Context, pageId: Int, playerId: String, onGet: VideoPlayer.() -> Unit) {
        bindService(context) {
            // getPlayer is called on the connected binder, the receiver of this lambda.
            val player = getPlayer(context.getCurrentAppId(), pageId, playerId)
            val settings = PlayerSettings(StorageUtil.getImageLoaderPath(context))
            player.setup(settings)
            onGet(player)
        }
    }

    fun createPlayerContext(
        context: Context,
        pageId: Int,
        playerId: String,
        sourceId: String? = null,
        history: PlayerContext? = null,
        onGet: PlayerContext.() -> Unit) {

        val key = Key(context.getCurrentAppId(), pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            // The empty Wrapper is stored at once, so calls for the same key made before the
            // player exists take the else branch instead of binding again.
            playerCache[key] = Wrapper()
            // A sourceId of null matches a history whose source id is also null.
            if (history != null && history.isReusable() && sourceId == history.getSourceId()) {
                playerCache[key]?.player = history
                // The old key is built from history's page and player id before setPageId and
                // setPlayerId change them.
                playerCache.remove(Key(context.getCurrentAppId(), history.getPageId(), history.playerId))
                history.reset()
                history.setPageId(pageId)
                history.setPlayerId(playerId)
                history.setRestored(true)
                onGet(history)
                return
            }
            obtainPlayer(context, pageId, playerId) {
                val ctx = PlayerContext(context, this)
                playerCache[key]?.player = ctx
                onGet(ctx)
            }
        } else {
            val player = wrapper.player
            if (player != null) {
                onGet(player)
            } else {
                // While the wrapper is still empty, onGet is queued until the service connects.
                obtainPlayerContext(context.getCurrentAppId(), pageId, playerId, onGet)
            }
        }
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? {
        val key = Key(appId, pageId, playerId)
        return playerCache[key]?.player
    }

    /**
     * A key that is not cached does nothing here.
     */
    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        playerCache[key]?.release()
        playerCache.remove(key)
    }

    /**
     * Must follow createPlayerContext for the key. A queued Runnable looks the context up again
     * when it runs, so an entry destroyed meanwhile gets no callback.
     */
    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, onGet: PlayerContext.() -> Unit) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            FLog.d(TAG, "You need call createPlayerContext before obtainPlayerContext")
            return
        }
        if (wrapper.player == null) {
            onConnectedTasks.add(Runnable {
                getPlayerContext(appId, pageId, playerId)?.apply {
                    onGet(this)
                }
            })
        } else {
            getPlayerContext(appId, pageId, playerId)?.apply {
                onGet(this)
            }
        }
    }

    /**
     * Data class equality makes all three fields part of the cache lookup.
     */
    private data class Key(val appId: String, val pageId: Int, val playerId: String)

    /**
     * A null player marks a key whose context is still being created.
     */
    private data class Wrapper(var player: PlayerContext? = null) {
        fun release() {
            player?.release()
            player = null
        }
    }

}
