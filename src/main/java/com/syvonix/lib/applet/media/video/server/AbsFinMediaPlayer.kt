/*
 * Declares the calls a video player makes on a media engine and the listener through which the
 * engine reports its events. Subclasses implement every call. The player drives the engine through
 * these methods, and the engine answers only through [playerListener]. MediaPlayerProxy, for
 * example, calls reset, setDataSource, setSurface and prepareAsync in that order when it opens a
 * source.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.view.Surface
import android.view.SurfaceHolder

/**
 * A media player engine behind a video player: the calls a player makes on it, and the
 * [playerListener] it reports its events to.
 */
abstract class AbsFinMediaPlayer {

    /** Told of the engine's events. */
    interface PlayerListener {
        fun onPrepared(player: AbsFinMediaPlayer)

        fun onCompletion(player: AbsFinMediaPlayer)

        fun onBufferingUpdate(player: AbsFinMediaPlayer, percent: Int)

        fun onSeekComplete(player: AbsFinMediaPlayer)

        /** [message]: the cause when the engine refused a call, null for the media's own errors. */
        fun onError(player: AbsFinMediaPlayer, what: Int, extra: Int, message: String? = null)

        fun onInfo(player: AbsFinMediaPlayer, what: Int, extra: Int)

        /**
         * Unlike the other callbacks, this one carries no player argument.
         */
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    /**
     * Null until a player sets it. This is the only channel the abstract class gives for the
     * engine's events.
     */
    var playerListener: PlayerListener? = null

    abstract fun getTag(): String

    /** Sets the engine's own options, once, when it is made. */
    abstract fun setOptions()

    abstract fun getBufferedPercentage(): Int

    abstract fun getCurrentPosition(): Int

    abstract fun getDuration(): Int

    abstract fun getSpeed(): Float

    /** Bytes a second the engine downloads at; 0 when it can't tell. */
    abstract fun getTcpSpeed(): Long

    abstract fun getVideoHeight(): Int

    abstract fun getVideoWidth(): Int

    abstract fun isLooping(): Boolean

    abstract fun isPlaying(): Boolean

    abstract fun pause()

    abstract fun prepare()

    abstract fun prepareAsync()

    abstract fun release()

    abstract fun reset()

    /**
     * Takes a Long, while getCurrentPosition and getDuration return Int.
     */
    abstract fun seekTo(time: Long)

    abstract fun setAudioAttributes(attributes: AudioAttributes)

    abstract fun setAudioStreamType(streamType: Int)

    /**
     * [headers] may be null. MediaPlayerProxy.open always passes null.
     */
    abstract fun setDataSource(context: Context, path: String?, headers: MutableMap<String, String>?)

    abstract fun setDataSource(fd: AssetFileDescriptor?)

    abstract fun setDisplay(holder: SurfaceHolder?)

    abstract fun setLooping(isLooping: Boolean)

    abstract fun setSpeed(speed: Float)

    abstract fun setSurface(surface: Surface?)

    abstract fun setVolume(leftVolume: Float, rightVolume: Float)

    abstract fun start()

    abstract fun stop()
}
