/*
 * Bridges a same-layer embedded video element to a native VideoPlayer. Construction parses the
 * page's "data" param into PlayerOptions, asks the page to insert the player through the web
 * message channel, registers for fullscreen changes and polls the player service until the player
 * exists. Once both the player and the embedded surface are known, bindSurface hands the surface
 * to the player's controller. The poll, the fullscreen callback and onSurfaceCreated each call
 * bindSurface, so the order in which the player and the surface arrive does not matter. The
 * destroyed flag, set in onDestroy, stops the polling and any later binding.
 */
package com.syvonix.lib.applet.page.embedded.livevideo

import android.view.Surface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.IVideoPlayer.VideoPlayerCallback
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient as EmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * videoEmbeddedClients is shared with the controller widget; this class only reads its controller
 * and, while none is present, installs its own listener on it.
 */
class VideoPlayerEmbeddedWidget(
    pageCore: PageView2,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClientHolder
) : EmbeddedWidget(pageCore, params, widget) {

    companion object {
        private const val TAG = "VideoPlayerEmbeddedWC"
    }

    /**
     * Set by the polling loop or by a matching fullscreen callback; a later fullscreen callback
     * can replace it with whichever player instance the event carries.
     */
    private lateinit var videoPlayer: VideoPlayer
    /**
     * Only a new onSurfaceCreated replaces it; onSurfaceDestroyed does not clear it.
     */
    private lateinit var surface: Surface

    private lateinit var onFullscreenStateCallback: PlayerWindowManager.OnFullscreenStateCallback

    private var destroyed = false

    init {
        initFromParams()
    }

    /**
     * Connects the controller widget as the player's callback. If the holder has no controller
     * yet, a one-shot listener waits for it and clears itself on the first call, so later
     * controller changes are not applied. Assigning it overwrites any listener already set on the
     * holder.
     */
    private fun requestVideoControllerClient() {
        val controllerClient = videoEmbeddedClients.controllerClient
        FLog.d(TAG, "setVideoPlayerCallback videoControllerEmbeddedClient: $controllerClient")
        if (controllerClient == null) {
            videoEmbeddedClients.listener = object : VideoEmbeddedClientHolder.VideoControllerListener {
                override fun onControllerChanged(videoControllerEmbeddedClient: VideoControllerEmbeddedClient) {
                    FLog.d(TAG, "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $videoControllerEmbeddedClient")
                    videoEmbeddedClients.listener = null
                    setPlayerCallback(videoControllerEmbeddedClient)
                }
            }
        } else {
            setPlayerCallback(controllerClient)
        }
    }

    private fun getHomeActivity(): FinAppHomeActivity {
        return pageCore.activity
    }

    private fun initFromParams() {
        // A missing, blank or unparseable "data" value leaves options null, so nothing below runs:
        // no fullscreen callback, no polling, and getPlayerId stays null.
        val options = params()["data"]
            ?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    gSon.fromJson(it, PlayerOptions::class.java)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    null
                }
            }

        options?.let {options->
            val videoPlayerId = options.videoPlayerId
            val appId = pageCore.appConfig.appId
            // This is posted to the UI thread, or run at once if already on it, while the polling
            // below starts right away. isSameLayer is set before serialising so the inserted
            // player carries that flag.
            getHomeActivity().runOnUiThread {
                options.isSameLayer = true

                pageCore.onWebMessage(pageCore.pageWebView, "insertVideoPlayer", gSon.toJson(options), null)
            }

            onFullscreenStateCallback = object : PlayerWindowManager.OnFullscreenStateCallback {
                override fun onFullscreenStateChanged(
                    stateCode: Int,
                    videoPlayer: VideoPlayer,
                    playerId: String,
                    isFullscreen: Boolean,
                    extra: Int
                ) {
                    FLog.d(TAG, "onFullscreenStateChanged $stateCode, $playerId, $isFullscreen, $extra")
                    // The callback is registered globally with PlayerWindowManager, so events for
                    // other players are ignored by comparing against the id captured when the
                    // options were parsed.
                    if (playerId != videoPlayerId) {
                        FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                        return
                    }

                    // Taking the player from the event lets the surface be rebound to whichever
                    // instance now carries this id.
                    setVideoPlayer(videoPlayer)
                    FLog.d(TAG, "onFullscreenStateChanged ${videoPlayer == PlayerWindowManager.obtainPlayerWindow(getHomeActivity()).fullscreenPlayer}")

                    // 进入或退出全屏时，同步页面的全屏状态
                    pageCore.setVideoEmbeddedFullScreen(isFullscreen)
                    // currentPage may be null; in that case only the page core's fullscreen flag
                    // is updated.
                    val currentPage = getHomeActivity().currentPage
                    currentPage?.run {
                        refreshCurrentPageUi()
                        applyPageStyle()
                    }

                    // 重新绑定 surface
                    bindSurface()
                }
            }
            PlayerWindowManager.registerOnFullscreenStateCallback(onFullscreenStateCallback)

            // 播放器尚未创建时，每20ms重试一次
            val getVideoPlayer = object : () -> Unit {
                override fun invoke() {
                    // Each retry reads destroyed first, so destroying the widget ends the loop.
                    if (destroyed) return
                    val videoPlayerContext = PlayerServiceManager.getPlayerContext(
                        appId,
                        pageCore.pageCoreId,
                        videoPlayerId
                    )
                    val videoPlayer = videoPlayerContext?.videoPlayer()
                    FLog.d(TAG, "getVideoPlayer videoPlayer: $videoPlayer")
                    if (videoPlayer == null) {
                        pageCore.postDelayed({
                            invoke()
                        }, 20)
                    } else {
                        // The player field is set first because setPlayerCallback and bindSurface
                        // both read it.
                        setVideoPlayer(videoPlayer)
                        requestVideoControllerClient()
                        bindSurface()
                    }
                }
            }

            getVideoPlayer()
        }
    }

    /**
     * Returns without effect until both lateinit fields are set, so callers may call it early;
     * when the missing piece arrives, its own path calls this again.
     */
    private fun bindSurface() {
        if (destroyed) return
        if (!::videoPlayer.isInitialized) return
        if (!::surface.isInitialized) return
        val controller = videoPlayer.controller()
        controller.setSurface(surface)
    }

    private fun setPlayerCallback(callback: VideoPlayerCallback?) {
        val player = getVideoPlayer()
        FLog.d(TAG, "setVideoPlayerCallback videoPlayer: $player, $callback")
        player?.setCallback(callback)
    }

    /**
     * Null until the polling loop or a fullscreen callback has set the player.
     */
    fun getVideoPlayer(): VideoPlayer? {
        return if (::videoPlayer.isInitialized) videoPlayer else null
    }

    /**
     * Releases the controller before dropping the callback. setPlayerCallback(null) still runs
     * after destroyed is set, because it checks only that the player exists.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true

        val player = getVideoPlayer()
        val controller = player?.controller()
        controller?.release()

        val clientsManager = pageCore.embeddedManager.videoEmbeddedClientsManager
        // Clients are removed only if the player was ever found.
        getPlayerId()?.let { clientsManager.removeClients(it) }

        // onFullscreenStateCallback is lateinit and only set when options parsed, so it is
        // unregistered only when it was set.
        if (::onFullscreenStateCallback.isInitialized) {
            PlayerWindowManager.unregisterOnFullscreenStateCallback(onFullscreenStateCallback)
        }

        setPlayerCallback(null)
    }

    /**
     * A null surface is ignored, and any previously stored surface stays.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        if (surface == null) {
            return
        }

        this.surface = surface

        // The bind is delayed by 1000 ms and still checks destroyed and the player when it runs,
        // so a widget destroyed within that second does not bind.
        pageCore.postDelayed({
            bindSurface()
        }, 1000)

    }

    /**
     * Releases the player's controller; the stored surface is not cleared here.
     */
    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)

        val player = getVideoPlayer()
        val controller = player?.controller()
        controller?.release()
    }

    private fun setVideoPlayer(player: VideoPlayer) {
        videoPlayer = player
    }

    /**
     * Used by onDestroy to find the clients to remove; null before any player was found.
     */
    override fun getPlayerId(): String?{
        return if (::videoPlayer.isInitialized) videoPlayer.playerId else null
    }

}
