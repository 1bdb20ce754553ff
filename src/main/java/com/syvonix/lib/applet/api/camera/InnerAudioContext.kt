/*
 * Backs one mini-program innerAudioContext with a single MediaPlayer. Calls from the owner (play,
 * pause, seekTo, stop, destroy) become player operations, and each state change is reported as an
 * onInnerAudio event tagged with contextId. Preparation is asynchronous: play, initPlayer and
 * resetAndPrepare call prepareAsync, and the prepared listener applies any deferred seek, then
 * starts playback when autoplay or playWhenReady is set and no pause arrived. Shared boolean flags
 * decide which calls act, and starting goes through startPlayback, which may rebuild the player
 * for a new speaker route, request focus, and run a 200 ms progress timer.
 */
package com.syvonix.lib.applet.api.camera

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback
import com.syvonix.lib.applet.main.AppServiceBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

/**
 * 对应小程序 innerAudioContext 实例，封装 MediaPlayer 生命周期和事件推送。
 */
internal class InnerAudioContext(
    private val owner: InnerAudioContextApi?,
    private val activity: FinAppHomeActivity,
    private val contextId: String,
    private var src: String,
    private var startTime: Double,
    private var autoplay: Boolean,
    private var playWhenReady: Boolean,
    private var loop: Boolean,
    private var volume: Float,
    private var playbackRate: Float,
    private var endTime: Long?,
    private var endCallback: OnPositionReachedListener?
) {

    /**
     * Called from dispatchTimeUpdate whenever the position has reached endTime.
     */
    interface OnPositionReachedListener {
        fun onPositionReached()
    }

    /**
     * One player per context, reused across sources through reset and released only by destroy.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Resolved from the host activity on first use.
     */
    private val audioManagerLazy: AudioManager by lazy {
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * The API 26+ focus handle; the field below holds the older listener instead, and
     * abandonAudioFocus releases whichever one is set.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Flags shared by every path; resetState clears all of them except destroyed, which stays set
     * once destroy has run.
     */
    private var prepared = false
    private var started = false
    private var paused = false
    private var stopped = false
    private var destroyed = false
    /**
     * Last percentage from the buffering callback, from 0 to 100, used to derive the buffered
     * seconds.
     */
    private var bufferedPercent = 0
    private var completed = false
    private var errored = false

    private var progressRunnable: Runnable? = null
    /**
     * Null until the first updateStreamType call; compared with STREAM_MUSIC to detect earpiece
     * routing.
     */
    private var streamType: Int? = null

    // 重新异步 prepare 期间，抑制 canplay/seeking/seeked 事件下发
    private var preparing = false

    // 延迟执行的参数，仅在异步 prepare 真正完成后生效
    private var pendingSeek: Int? = null
    /**
     * pendingSeekSec is in seconds and comes from a seekTo issued before prepare; pendingSeek
     * above is in milliseconds and comes from resetAndPrepare, and onPrepared prefers it.
     */
    private var pendingSeekSec: Double? = null

    /**
     * The player is set up first; the pause and resume hooks are added only when the container
     * reports lifecycle binding.
     */
    init {
        initPlayer()
        if (activity.finAppletContainer.isLifecycleBound()) {
            activity.lifecycleRegistry.addObserver(object : ActivityLifecycleCallback {
                // Recorded at onPause only once playback has started, and cleared after resuming
                // so a later resume without a fresh pause does not restart.
                private var wasPlaying = false

                override fun onPause() {
                    if (started) {
                        // isPlaying can throw when the player is in a bad state, so a failure
                        // counts as not playing.
                        wasPlaying = try {
                            mediaPlayer.isPlaying
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            false
                        }
                    }
                    // requireSrc=false means a blank src sends no error event when the host
                    // pauses.
                    pause(requireSrc = false)
                }

                override fun onResume() {
                    // Resumes only playback that this observer paused; if play() ran in between,
                    // paused is already false and nothing happens.
                    if (started && paused && wasPlaying) {
                        startPlayback()
                        wasPlaying = false
                    }
                }
            })
        }
    }

    fun getContextId(): String = contextId

    fun stop() {
        // A blank src reports an error and skips all teardown.
        if (src.isBlank()) {
            dispatchError(-1, "stop audio fail")
            return
        }
        stopProgressTimer()
        abandonAudioFocus()
        // The stopped flag makes repeated stop calls do nothing until play reloads the source;
        // onStop and a final onTimeUpdate are sent only if playback had started.
        if (!stopped && !destroyed) {
            stopped = true
            setMusicVolumeControl()
            try {
                if (started) {
                    FLog.d(TAG, "stop")
                    try {
                        mediaPlayer.stop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    dispatchStop()
                    dispatchTimeUpdate()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reset returns the player to idle, so the next play sees stopped and takes the full
            // setDataSource/prepareAsync path.
            mediaPlayer.reset()
        }
    }

    fun play(
        src: String,
        autoplay: Boolean,
        playWhenReady: Boolean,
        startTime: Double,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        endTime: Long?
    ) {
        try {
            if (destroyed) {
                FLog.d(TAG, "play, destroyed")
                return
            }

            // Previous values decide between reloading the source and reusing the prepared player.
            val previousSrc = this.src
            val previousStartTime = this.startTime

            this.autoplay = autoplay
            this.playWhenReady = playWhenReady
            this.src = src
            this.startTime = startTime
            this.loop = loop
            this.volume = volume
            this.playbackRate = playbackRate
            this.endTime = endTime

            // A seek cached before prepare is dropped when startTime changes, so onPrepared uses
            // the new startTime; e.g. seekTo(5) before prepare, then play with startTime 10, seeks
            // to 10.
            if (startTime != previousStartTime) {
                pendingSeekSec = null
            }

            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)

            // Reloads when src changed or the player was stopped, completed or errored, so a
            // finished track with the same src is prepared again, and onPrepared decides whether
            // to start it.
            if (src != previousSrc || stopped || completed || errored) {
                if (src.isBlank()) {
                    FLog.d(TAG, "play(change src, empty src)")
                    dispatchError(-1, "Failed to set, the src is invalid.")
                    return
                }
                if (stopped) {
                    FLog.d(TAG, "play, previous state:stopped")
                } else if (completed) {
                    FLog.d(TAG, "play, previous state:completion")
                } else if (errored) {
                    FLog.d(TAG, "play, previous state:error")
                } else {
                    FLog.d(TAG, "play(change src)")
                }
                // resetState also clears paused, so onPrepared may autostart; updateStreamType
                // runs before setDataSource so the route is fixed before prepare.
                resetState()
                mediaPlayer.reset()
                updateStreamType()
                try {
                    mediaPlayer.setDataSource(src)
                    mediaPlayer.prepareAsync()
                    dispatchWaiting()
                } catch (e: Exception) {
                    e.printStackTrace()
                    setMusicVolumeControl()
                    dispatchError(-1, "Failed to set, the src is invalid.")
                }
            } else {
                // Same src on a live player: a blank src errors here only when autoplay is set.
                if (autoplay && src.isBlank()) {
                    FLog.d(TAG, "play(empty src)")
                    dispatchError(-1, "Failed to set, the src is invalid.")
                    return
                }
                // Clearing paused also lets onPrepared start playback if preparation is still
                // running.
                paused = false

                // Before prepare completes no seek is needed here, because onPrepared already
                // seeks to the current startTime.
                if (prepared && startTime != previousStartTime) {
                    FLog.d(TAG, "play(prepared), startTime changed, current:$startTime old:$previousStartTime, seekTo ${startTime}s...")
                    seekTo(requireSrc = false, position = startTime, checkPrepared = false)
                }

                if (autoplay || playWhenReady) {
                    // When the player is not yet prepared nothing starts here; onPrepared starts
                    // playback later.
                    if (prepared) {
                        FLog.d(TAG, "play")
                        startPlayback()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pause(requireSrc: Boolean) {
        if (requireSrc && src.isBlank()) {
            dispatchError(-1, "pause audio fail")
            return
        }
        // Timer and focus are released on every call, even when already paused; the state change
        // below happens only once.
        stopProgressTimer()
        abandonAudioFocus()
        if (!paused && !stopped && !destroyed) {
            // Set even when the player is not playing, so a pause during preparation stops
            // onPrepared from autostarting.
            paused = true
            setMusicVolumeControl()
            try {
                // onPause and onTimeUpdate are sent only when the player was actually playing.
                if (mediaPlayer.isPlaying) {
                    FLog.d(TAG, "pause")
                    try {
                        mediaPlayer.pause()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    dispatchPause()
                    dispatchTimeUpdate()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * @param requireSrc  true 时校验 src 是否为空，并在空时下发 error
     * @param checkPrepared true 时未 prepared 缓存 pendingSeekSec，在 onPrepared 后再生效
     */
    fun seekTo(requireSrc: Boolean, position: Double, checkPrepared: Boolean) {
        if (requireSrc && src.isBlank()) {
            dispatchError(-1, "seek audio fail")
            return
        }
        // After stop the player is reset to idle, and after destroy it is released, so seeks are
        // ignored without an event.
        if (stopped || destroyed) {
            return
        }
        if (checkPrepared && !prepared) {
            pendingSeekSec = position
            return
        }
        FLog.d(TAG, "seekTo ${position}s")
        try {
            // Seconds become truncated milliseconds: 2.5 s gives 2500 ms, 1.0005 s gives 1000 ms.
            mediaPlayer.seekTo((position * 1000).toInt())
            // During an internal re-prepare the seek restores the old position without an
            // onSeeking event.
            if (!preparing) {
                dispatchSeeking()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroy() {
        FLog.d(TAG, "destroy")
        stopProgressTimer()
        abandonAudioFocus()
        setMusicVolumeControl()
        // destroyed is set before release so that play, pause, stop and seekTo skip their player
        // calls afterwards.
        destroyed = true
        try {
            mediaPlayer.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaPlayer.release()
    }

    // ---- internal helpers ----

    private fun getAudioManager(): AudioManager = audioManagerLazy

    /**
     * 切换音频模式后启动 mediaPlayer，更新状态并开始每 200ms 的进度上报。
     */
    private fun startPlayer() {
        try {
            // Audio mode and volume-key stream are switched to match streamType before starting.
            updateAudioMode()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ setting a non-zero speed can itself start a paused player, so start()
                // is called only if it is not already playing.
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(playbackRate)
                if (!mediaPlayer.isPlaying) {
                    mediaPlayer.start()
                }
            } else {
                mediaPlayer.start()
            }
            // Flags change only after start succeeds; an exception leaves them as they were and
            // sends no onPlay.
            started = true
            paused = false
            errored = false
            dispatchPlay()
            startProgressTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 音量键恢复为控制媒体音量。
     */
    private fun setMusicVolumeControl() {
        // Mode is reset only when this context had switched to the earpiece stream; otherwise the
        // global audio mode is left alone.
        if (streamType == AudioManager.STREAM_VOICE_CALL) {
            getAudioManager().mode = AudioManager.MODE_NORMAL
        }
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    private fun startPlayback() {
        // streamType is the route the player was prepared with; a speaker setting that no longer
        // matches needs a new prepare, after which onPrepared restarts only if autoplay or
        // playWhenReady is set and paused is false.
        val currentIsSpeaker = streamType == AudioManager.STREAM_MUSIC
        val targetIsSpeaker = owner?.isSpeakerOn() ?: true
        if (targetIsSpeaker != currentIsSpeaker) {
            resetAndPrepare()
            return
        }
        try {
            if (!mediaPlayer.isPlaying) {
                FLog.d(TAG, "start")
                // owner 为 null 或 mixWithOther 时直接启动；否则先抢焦点，获得焦点后再启动
                if (owner == null || owner.isMixWithOther()) {
                    startPlayer()
                } else {
                    requestAudioFocus()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startProgressTimer() {
        // Removing any earlier runnable keeps a single loop; the runnable re-posts itself through
        // progressRunnable, so once stopProgressTimer nulls that field the loop ends after its
        // current run.
        stopProgressTimer()
        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                override fun run() {
                    // Ticks while paused or buffering send nothing but keep the loop alive.
                    if (mediaPlayer.isPlaying) {
                        dispatchTimeUpdate()
                    }
                    progressRunnable?.let { MainThreadHandler.get().postDelayed(it, INTERVAL_MILLIS.toLong()) }
                }
            }
        }
        progressRunnable?.let { MainThreadHandler.get().postDelayed(it, INTERVAL_MILLIS.toLong()) }
    }

    private fun stopProgressTimer() {
        progressRunnable?.let { MainThreadHandler.get().removeCallbacks(it) }
        progressRunnable = null
    }

    private fun resetAndPrepare() {
        // The current position in ms is carried across the reset: e.g. 12345 ms is restored by
        // onPrepared as seekTo(12.345 s).
        pendingSeek = mediaPlayer.currentPosition
        // With prepared false, seeks made meanwhile with checkPrepared=true are cached instead of
        // sent to the resetting player.
        prepared = false
        mediaPlayer.reset()
        updateStreamType()
        try {
            mediaPlayer.setDataSource(src)
            mediaPlayer.prepareAsync()
            // preparing is raised only after prepareAsync succeeds; it silences onCanplay,
            // onSeeking and onSeeked for this internal re-prepare.
            preparing = true
        } catch (e: Exception) {
            e.printStackTrace()
            pendingSeek = null
            setMusicVolumeControl()
            dispatchError(-1, "Failed to set, the src is invalid.")
        }
    }

    /**
     * Builds the state fields carried by [dispatchCanplay] and [dispatchTimeUpdate]:
     * duration / currentTime / paused / buffered.
     */
    private fun buildStateJson(): JSONObject {
        // Negative values reported by the player, such as before a duration is known, are clamped
        // to 0.
        val durationMs = mediaPlayer.duration.coerceAtLeast(0)
        val currentMs = mediaPlayer.currentPosition.coerceAtLeast(0)
        val duration = durationMs / 1000.0f
        val currentTime = currentMs / 1000.0f
        return JSONObject().apply {
            put("duration", duration)
            put("currentTime", currentTime)
            put("paused", !mediaPlayer.isPlaying)
            // Buffered seconds come from the last percentage: a 180.0 s duration at 50 % gives
            // 90.0 s.
            put("buffered", duration * (bufferedPercent / 100.0f))
        }
    }

    private fun initPlayer() {
        try {
            // Returning true marks the info event as handled; only buffering start produces
            // onWaiting.
            mediaPlayer.setOnInfoListener { mp, what, extra ->
                FLog.d(TAG, "onInfo $mp, $what, $extra")
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    dispatchWaiting()
                }
                true
            }
            mediaPlayer.setOnPreparedListener { mp ->
                FLog.d(TAG, "OnPrepared $mp")
                prepared = true

                // onCanplay is withheld during an internal re-prepare.
                if (!preparing) {
                    dispatchCanplay()
                }

                // Deferred positions are applied in order: pendingSeek in ms, else pendingSeekSec
                // in seconds, else startTime; each is read and cleared once, and a value of 0
                // causes no seek.
                val pendingSeekValue = pendingSeek
                pendingSeek = null
                if (pendingSeekValue != null && pendingSeekValue > 0) {
                    seekTo(requireSrc = false, position = pendingSeekValue / 1000.0, checkPrepared = false)
                } else {
                    val pendingSeekSecValue = pendingSeekSec
                    pendingSeekSec = null
                    if (pendingSeekSecValue != null && pendingSeekSecValue > 0) {
                        seekTo(requireSrc = false, position = pendingSeekSecValue, checkPrepared = false)
                    } else if (startTime > 0) {
                        seekTo(requireSrc = false, position = startTime, checkPrepared = false)
                    }
                }

                // Starts when requested and no pause arrived during preparation; startPlayback may
                // itself re-prepare again if the route changed meanwhile.
                if ((autoplay || playWhenReady) && !paused) {
                    startPlayback()
                }

                // preparing is cleared on a later main-thread turn, so the seekTo calls above
                // still see it set and send no onSeeking.
                MainThreadHandler.get().post {
                    preparing = false
                }
            }
            mediaPlayer.setOnBufferingUpdateListener { mp, percent ->
                FLog.d(TAG, "OnBufferingUpdate $mp, $percent")
                if (bufferedPercent != percent) {
                    bufferedPercent = percent
                }
            }
            mediaPlayer.setOnCompletionListener { mp ->
                FLog.d(TAG, "onCompletion $mp")
                // completed makes the next play reload the source from scratch.
                completed = true
                stopProgressTimer()
                abandonAudioFocus()
                setMusicVolumeControl()
                dispatchEnded()
            }
            mediaPlayer.setOnSeekCompleteListener { mp ->
                FLog.d(TAG, "onSeekComplete $mp")
                if (!preparing) {
                    dispatchSeeked()
                }
            }
            mediaPlayer.setOnErrorListener { mp, what, extra ->
                FLog.e(TAG, "onError $mp, $what, $extra")
                // errored forces the next play to reload; returning true keeps MediaPlayer from
                // also calling the completion listener.
                errored = true
                stopProgressTimer()
                abandonAudioFocus()
                setMusicVolumeControl()
                // extra is matched first, then what: what=MEDIA_ERROR_UNKNOWN with
                // extra=MEDIA_ERROR_IO gives 10003, while MEDIA_ERROR_SERVER_DIED with an unlisted
                // extra gives 10001.
                when (extra) {
                    MediaPlayer.MEDIA_ERROR_IO -> dispatchError(10003, "MEDIA_ERROR_IO")
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> dispatchError(10004, "MEDIA_ERROR_MALFORMED")
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> dispatchError(10001, "MEDIA_ERROR_TIMED_OUT")
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> dispatchError(10004, "MEDIA_ERROR_UNSUPPORTED")
                    else -> when (what) {
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> dispatchError(10001, "MEDIA_ERROR_SERVER_DIED")
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> dispatchError(10001, "MEDIA_ERROR_UNKNOWN")
                        else -> dispatchError(-1, "ERROR_UNKNOWN")
                    }
                }
                true
            }
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)

            val appConfig = activity.mAppConfig
            // Only a non-empty src is loaded now; otherwise the player stays idle until play
            // supplies a source.
            if (src.isNotEmpty()) {
                val sourcePath = appConfig.getMiniAppSourcePath(activity)
                if (AppletCacheManager.isAppletCached(activity.getAppId())) {
                    // For a cached applet, a non-network path inside the mini-app source directory
                    // is replaced with the file from getStreamFile, and src keeps that new path.
                    if (!URLUtil.isNetworkUrl(src) && src.contains(sourcePath)) {
                        val streamFile = AppFileUtils2.getStreamFile(activity, src, activity.mAppConfig)
                        src = streamFile.absolutePath
                    }
                }
                updateStreamType()
                mediaPlayer.setDataSource(src)
                mediaPlayer.prepareAsync()
                dispatchWaiting()
            }
        } catch (e: Exception) {
            // Any failure here, including setDataSource, sets errored so the next play reloads.
            e.printStackTrace()
            errored = true
            dispatchError(-1, "Failed to set, the src is invalid.")
        }
    }

    private fun dispatchCanplay() {
        dispatchEvent("onCanplay", buildStateJson())
    }

    private fun dispatchEnded() {
        dispatchEvent("onEnded")
    }

    private fun dispatchError(errCode: Int, errMsg: String) {
        dispatchEvent("onError", JSONObject().put("errCode", errCode).put("errMsg", errMsg))
    }

    private fun dispatchPause() {
        dispatchEvent("onPause")
    }

    private fun dispatchPlay() {
        dispatchEvent("onPlay")
    }

    private fun dispatchSeeked() {
        dispatchEvent("onSeeked")
    }

    private fun dispatchSeeking() {
        dispatchEvent("onSeeking")
    }

    private fun dispatchStop() {
        dispatchEvent("onStop")
    }

    private fun dispatchTimeUpdate() {
        // currentTime is in seconds, so endTime is compared as seconds: with endTime 30, a
        // position of 30200 ms calls the listener, and later updates at or past 30 call it again.
        val currentTime = mediaPlayer.currentPosition.coerceAtLeast(0) / 1000.0f
        dispatchEvent("onTimeUpdate", buildStateJson())
        endTime?.let { deadline ->
            if (currentTime >= deadline) {
                endCallback?.onPositionReached()
            }
        }
    }

    private fun dispatchWaiting() {
        dispatchEvent("onWaiting")
    }

    private fun dispatchEvent(method: String, data: JSONObject? = null) {
        // Every event shares one envelope, with the method name, optional data and the context id,
        // sent as a JSON string under onInnerAudio.
        val params = JSONObject().apply {
            put("method", method)
            if (data != null) put("data", data)
            put("innerAudioContextId", contextId)
        }
        AppServiceBridge.get(activity).sendToService("onInnerAudio", params.toString())
        FLog.d(TAG, "onInnerAudio method:$method params:$params")
    }

    private fun requestAudioFocus() {
        // Any earlier request is dropped first, so at most one focus request is held.
        abandonAudioFocus()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Transient gain is requested with media attributes whatever streamType is, and the
            // attached listener only logs.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                )
                setOnAudioFocusChangeListener(AudioFocusListener, MainThreadHandler.get())
            }.build()
            val focusResult = getAudioManager().requestAudioFocus(audioFocusRequest!!)
            // Only an immediate grant starts the player; for FAILED or DELAYED nothing starts
            // here.
            when (focusResult) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    FLog.d(TAG, "requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    FLog.d(TAG, "requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    startPlayer()
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    FLog.d(TAG, "requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
                }
            }
        } else {
            // Below API 26 the listener is stored so that abandonAudioFocus passes the same object
            // back.
            audioFocusListener = LegacyAudioFocusListener
            val focusResult = getAudioManager().requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
            when (focusResult) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    FLog.d(TAG, "requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    FLog.d(TAG, "requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    startPlayer()
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    FLog.d(TAG, "requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
                }
            }
        }
    }

    private fun resetState() {
        // Returns every flag and deferred seek to the state of a fresh source; play calls this
        // only before a full reload.
        started = false
        paused = false
        stopped = false
        completed = false
        errored = false
        bufferedPercent = 0
        prepared = false
        pendingSeek = null
        pendingSeekSec = null
        preparing = false
    }

    /**
     * speakerOn=true  → STREAM_MUSIC
     * speakerOn=false → STREAM_VOICE_CALL（听筒路由）
     */
    private fun updateStreamType() {
        val audioStream = if (owner?.isSpeakerOn() ?: true) {
            AudioManager.STREAM_MUSIC
        } else {
            AudioManager.STREAM_VOICE_CALL
        }
        // Attributes take effect only before prepare, which is why callers run this before
        // setDataSource and prepareAsync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setLegacyStreamType(audioStream)
                    .build()
            )
        } else {
            mediaPlayer.setAudioStreamType(audioStream)
        }
        // Stored route later read by startPlayback, updateAudioMode and setMusicVolumeControl.
        streamType = audioStream
    }

    /**
     * 非 STREAM_MUSIC 时切到 MODE_IN_COMMUNICATION，音量键控制通话音量；
     * STREAM_MUSIC 时恢复 MODE_NORMAL，音量键控制媒体音量。
     */
    private fun updateAudioMode() {
        if (streamType != AudioManager.STREAM_MUSIC) {
            getAudioManager().mode = AudioManager.MODE_IN_COMMUNICATION
            activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        } else {
            getAudioManager().mode = AudioManager.MODE_NORMAL
            activity.volumeControlStream = AudioManager.STREAM_MUSIC
        }
    }

    /** 释放 [requestAudioFocus] 申请的音频焦点。 */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                getAudioManager().abandonAudioFocusRequest(it)
            }
            // Clearing the field makes repeated calls, e.g. pause followed by stop, do nothing
            // further.
            audioFocusRequest = null
        } else {
            audioFocusListener?.let {
                getAudioManager().abandonAudioFocus(it)
            }
            audioFocusListener = null
        }
    }

    companion object {
        private const val TAG = "InnerAudioContext"
        /**
         * 200 ms, giving five progress ticks per second.
         */
        private const val INTERVAL_MILLIS = 1000 / 5
    }
}
