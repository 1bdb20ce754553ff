/*
 * Adapts the platform MediaPlayer to the AbsFinMediaPlayer contract, so callers drive playback
 * through one interface while every player callback is passed on to playerListener with this
 * wrapper as the source. Most calls that can throw are wrapped so that a failure reaches
 * playerListener.onError, usually with codes 0 and 0 and the exception message, rather than
 * propagating. Network URLs that are not HLS or DASH manifests go through VideoProxyCache before
 * reaching the player. The expected order is setDataSource, then prepare or prepareAsync, then
 * start once onPrepared fires, and release last.
 */
package com.syvonix.lib.applet.media.video.server.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.cache.video.proxy.VideoProxyCache
import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer
import com.syvonix.lib.applet.modules.ext.isNetworkUrl

class FinAndroidMediaPlayer : AbsFinMediaPlayer(),
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnSeekCompleteListener {

    /**
     * True from the start of a prepare call until it returns or until onPrepared arrives.
     */
    private var isPreparing: Boolean = false
    /**
     * One platform player is created per wrapper and kept for its whole life; after release it
     * cannot be used again.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Last percentage from onBufferingUpdate; it stays 0 until the first buffering callback.
     */
    private var bufferedPercent: Int = 0

    /**
     * Registers this object for all seven player callbacks as soon as it is constructed, before
     * any data source is set.
     */
    init {
        setOptions()
        setListeners(this)
    }

    /**
     * Looks for at least one video track; if trackInfo throws, for example because the player is
     * in the wrong state, the media is treated as not video.
     */
    private fun isVideo(): Boolean {
        return try {
            val trackInfoList = mediaPlayer.trackInfo
            var isVideo = false
            trackInfoList.forEach {
                if (it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    isVideo = true
                    return@forEach
                }
            }
            isVideo
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun getTag(): String {
        return "MediaPlayer"
    }

    override fun setOptions() {

    }

    /**
     * Passing null detaches every callback, which release uses so no event reaches this wrapper
     * after the player is freed.
     */
    private fun setListeners(finAndroidMediaPlayer: FinAndroidMediaPlayer?) {
        mediaPlayer.setOnBufferingUpdateListener(finAndroidMediaPlayer)
        mediaPlayer.setOnCompletionListener(finAndroidMediaPlayer)
        mediaPlayer.setOnErrorListener(finAndroidMediaPlayer)
        mediaPlayer.setOnInfoListener(finAndroidMediaPlayer)
        mediaPlayer.setOnPreparedListener(finAndroidMediaPlayer)
        mediaPlayer.setOnSeekCompleteListener(finAndroidMediaPlayer)
        mediaPlayer.setOnVideoSizeChangedListener(finAndroidMediaPlayer)
    }

    override fun getBufferedPercentage(): Int {
        return bufferedPercent
    }

    override fun getCurrentPosition(): Int {
        return mediaPlayer.currentPosition
    }

    override fun getDuration(): Int {
        return mediaPlayer.duration
    }

    /**
     * Below API 23 playback params do not exist, so speed is reported as 1. A reported speed of 0,
     * or any exception, also gives 1, so callers never see 0.
     */
    override fun getSpeed(): Float {
        val speed: Float
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            speed = 1f
        } else {
            try {
                speed = mediaPlayer.playbackParams.speed
                return if (speed != 0f) speed else 1f
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 1f
    }

    override fun getTcpSpeed(): Long {
        return 0L
    }

    override fun getVideoHeight(): Int {
        return mediaPlayer.videoHeight
    }

    override fun getVideoWidth(): Int {
        return mediaPlayer.videoWidth
    }

    override fun isLooping(): Boolean {
        return mediaPlayer.isLooping
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    /**
     * Caches the percent so getBufferedPercentage can answer between callbacks.
     */
    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        this.bufferedPercent = percent
        playerListener?.onBufferingUpdate(this, percent)
    }

    override fun onCompletion(mp: MediaPlayer?) {
        playerListener?.onCompletion(this)
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e(TAG, "onError(what=$what, extra=$extra)")
        playerListener?.onError(this, what, extra)
        // Returning true marks the error as handled, so the platform does not follow it with
        // onCompletion.
        return true
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        playerListener?.onInfo(this, what, extra)
        return true
    }

    override fun onPrepared(mp: MediaPlayer?) {
        isPreparing = false
        playerListener?.onPrepared(this)
        // For audio-only media no frame is ever rendered, so the rendering-start info is sent here
        // so that a listener waiting for it still gets it.
        if (!isVideo()) {
            playerListener?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        playerListener?.onSeekComplete(this)
    }

    /**
     * The sizes are read back from the player rather than taken from the parameters, and a size
     * with a zero side, such as 1920 by 0, is not passed on.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight

        if (videoWidth != 0 && videoHeight != 0) {
            playerListener?.onVideoSizeChanged(videoWidth, videoHeight)
        }
    }

    override fun pause() {
        try {
            mediaPlayer.pause()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    /**
     * Blocking prepare; on failure the exception goes to onError and isPreparing stays true.
     */
    override fun prepare() {
        try {
            isPreparing = true
            mediaPlayer.prepare()
            isPreparing = false
        } catch (e: Exception) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    /**
     * Returns at once; completion arrives later through onPrepared or onError.
     */
    override fun prepareAsync() {
        try {
            isPreparing = true
            mediaPlayer.prepareAsync()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun release() {
        setListeners(null)
        mediaPlayer.release()
    }

    override fun reset() {
        mediaPlayer.reset()
    }

    override fun seekTo(time: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the seek lands on the closest frame instead of the nearest sync
                // frame.
                mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST)
            } else {
                // Older APIs take an Int, so the millisecond value is narrowed, for example 90000L
                // becomes 90000.
                mediaPlayer.seekTo(time.toInt())
            }
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    /**
     * Below API 21 the attributes are ignored without any error.
     */
    override fun setAudioAttributes(attributes: AudioAttributes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(attributes)
        }
    }

    override fun setAudioStreamType(streamType: Int) {
        mediaPlayer.setAudioStreamType(streamType)
    }

    /**
     * A null path does nothing and reports no error.
     */
    override fun setDataSource(context: Context, path: String?, headers: MutableMap<String, String>?) {
        if (path != null) {
            try {
                // A plain substring check, so any URL containing .m3u8 or .mpd, even in a query
                // string, bypasses the proxy.
                if (path.isNetworkUrl() && !path.contains(".m3u8") && !path.contains(".mpd")) {
                    // Network files other than stream manifests are played through the cache proxy
                    val proxyUrl = VideoProxyCache.getInstance(context).getProxyUrl(path)
                    mediaPlayer.setDataSource(context, Uri.parse(proxyUrl), headers)
                } else {
                    mediaPlayer.setDataSource(context, Uri.parse(path), headers)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        }
    }

    override fun setDataSource(fd: AssetFileDescriptor?) {
        if (fd == null) {
            playerListener?.onError(this, 0, 0, "AssetFileDescriptor object is null")
            return
        }
        try {
            // Only the descriptor's offset and length range is played, which lets one file hold
            // several assets.
            mediaPlayer.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        try {
            mediaPlayer.setDisplay(holder)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setLooping(isLooping: Boolean) {
        mediaPlayer.isLooping = isLooping
    }

    override fun setSpeed(speed: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The current params are copied with the new speed and assigned back, which
                // applies the change; below API 23 the call is ignored.
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed)
            } catch (e: Exception) {
                e.printStackTrace()
                // Unlike the other failures, a speed failure is reported with codes -1 and -1.
                playerListener?.onError(this, -1, -1, e.localizedMessage)
            }
        }
    }

    override fun setSurface(surface: Surface?) {
        // A null surface is still passed through to detach the output, but a non-null invalid
        // surface is skipped with only a log line and no onError.
        if (surface != null && !surface.isValid) {
            Log.e(TAG, "setSurface - The surface is not valid")
            return
        }

        try {
            mediaPlayer.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        mediaPlayer.setVolume(leftVolume, rightVolume)
    }

    /**
     * Calling start before the player is prepared throws IllegalStateException, which is turned
     * into an onError callback.
     */
    override fun start() {
        try {
            mediaPlayer.start()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun stop() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    companion object {
        private const val TAG = "FinAndroidMediaPlayer"
    }
}
