package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.media.video.server.MediaPlayerProxy

/**
 * A page's video player ([playerId]): a view showing the video of its media player engine, in its
 * own surface or in the surface a page's widget hands its [controller]; it reports its state to
 * its [listener].
 */
class VideoPlayer(context: Context, val playerId: String) : FrameLayout(context) {

    /** Told of the player's state: "play", "pause", "ended", "waiting", "error", "loadedmetadata", "timeupdate", "seeked". */
    fun interface Listener {
        fun onEvent(player: VideoPlayer, event: String, detail: Map<String, Any?>)
    }

    var listener: Listener? = null

    private val proxy = MediaPlayerProxy()
    private val surfaceView = SurfaceView(context)
    private var ownSurface: Surface? = null
    private var callback: IVideoPlayer.VideoPlayerCallback? = null
    private var prepared = false
    private var playWhenPrepared = false
    private var startAt = 0L

    /** True once released: the player can't be set up again. */
    var isReleased = false
        private set

    /** True while the player fills its screen. */
    var isFullScreen = false
        internal set

    /** The player's controls: the surface it draws into when a page's widget gives one, and the touches on its controls. */
    val controller = Controller()

    init {
        setBackgroundColor(Color.BLACK)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                ownSurface = holder.surface
                if (controller.surface == null) proxy.engine.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                ownSurface = null
                if (controller.surface == null) proxy.engine.setSurface(null)
            }
        })
        proxy.engine.playerListener = object : AbsFinMediaPlayer.PlayerListener {
            override fun onPrepared(player: AbsFinMediaPlayer) {
                prepared = true
                emit("loadedmetadata", mapOf("duration" to player.getDuration() / 1000.0, "width" to player.getVideoWidth(), "height" to player.getVideoHeight()))
                if (startAt > 0) player.seekTo(startAt)
                if (playWhenPrepared) play()
            }

            override fun onCompletion(player: AbsFinMediaPlayer) {
                emit("ended", emptyMap())
            }

            override fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int) {}

            override fun onSeekComplete(player: AbsFinMediaPlayer) {
                emit("seeked", mapOf("position" to player.getCurrentPosition() / 1000.0))
            }

            override fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String?) {
                emit("error", mapOf("errMsg" to (message ?: "MEDIA_ERROR $what, $extra")))
            }

            override fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int) {
                callback?.scheduleRender()
            }

            override fun onVideoSizeChanged(width: Int, height: Int) {
                callback?.scheduleRender()
            }
        }
    }

    fun controller(): Controller = controller

    fun setup(settings: PlayerSettings) {
        check(!isReleased) { "player $playerId is released" }
        proxy.setup(PlayerEnv(context.applicationContext, settings))
    }

    /** The source playing, null before one is opened. */
    val source: String? get() = proxy.source

    /** Opens [src] (played at once with [autoplay], from [initialTime] seconds); [loop] and [muted] as the page sets them. */
    fun open(src: String, autoplay: Boolean, loop: Boolean, muted: Boolean, initialTime: Double) {
        prepared = false
        playWhenPrepared = autoplay
        startAt = (initialTime * 1000).toLong()
        proxy.open(src, controller.surface ?: ownSurface)
        proxy.engine.setLooping(loop)
        setMuted(muted)
        emit("waiting", emptyMap())
    }

    fun setMuted(muted: Boolean) {
        val volume = if (muted) 0f else 1f
        proxy.engine.setVolume(volume, volume)
    }

    fun play() {
        if (!prepared) {
            playWhenPrepared = true
            return
        }
        proxy.engine.start()
        emit("play", emptyMap())
    }

    fun pause() {
        playWhenPrepared = false
        if (proxy.engine.isPlaying()) {
            proxy.engine.pause()
            emit("pause", emptyMap())
        }
    }

    fun stop() {
        playWhenPrepared = false
        if (prepared) {
            proxy.engine.pause()
            proxy.engine.seekTo(0)
            emit("pause", emptyMap())
        }
    }

    fun seek(seconds: Double) {
        if (prepared) proxy.engine.seekTo((seconds * 1000).toLong()) else startAt = (seconds * 1000).toLong()
    }

    fun setSpeed(rate: Float) = proxy.engine.setSpeed(rate)

    fun isPlaying() = prepared && proxy.engine.isPlaying()

    /** Position and length in seconds. */
    fun currentTime() = if (prepared) proxy.engine.getCurrentPosition() / 1000.0 else 0.0

    fun setCallback(callback: IVideoPlayer.VideoPlayerCallback?) {
        this.callback = callback
    }

    /** Draws the player's picture where a page's widget shows it: the video goes to [surface], the canvas keeps the controls' layer clear. */
    fun draw(canvas: Canvas, surface: Surface?) {
        if (surface != null && surface !== controller.surface) controller.setSurface(surface)
        canvas.drawColor(Color.TRANSPARENT)
    }

    fun release() {
        if (isReleased) return
        isReleased = true
        proxy.release()
        listener = null
        callback = null
    }

    private fun emit(event: String, detail: Map<String, Any?>) {
        listener?.onEvent(this, event, detail)
    }

    /** The player's controls over its picture. */
    inner class Controller {

        /** The surface a page's widget handed the player, null while it draws in its own. */
        var surface: Surface? = null
            private set

        fun setSurface(surface: Surface) {
            this.surface = surface
            proxy.engine.setSurface(surface)
        }

        /** Gives the picture back to the player's own surface. */
        fun release() {
            surface = null
            if (!isReleased) proxy.engine.setSurface(ownSurface)
        }

        /** A tap on the controls plays a paused player and pauses a playing one. */
        fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked != MotionEvent.ACTION_UP) return true
            if (isPlaying()) pause() else play()
            return true
        }
    }
}
