// Stand-in: the DLNA cast stack behind the cast popup (device search, cast, play, seek, position),
// whose library is not among the project's files. No network is searched: the TV devices are those
// a test adds ([DLNACastHandlerHelper.devices]), and a cast to one of them is recorded ([casts]).
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.media.video.cast.ui.DLNAActionCallback
import com.syvonix.lib.applet.media.video.cast.ui.GetPositionInfoVO

/** The cast stack's entry: the [DLNACastHandler] and the position query of the running cast. */
object DLNACastHandlerHelper {

    /** The devices on the network: none unless a test adds some. */
    val devices = mutableListOf<CastMediaDevice>()

    /** Every cast made, in order: the device and the video it was given. */
    val casts = mutableListOf<Pair<CastMediaDevice, CastVideo>>()

    fun getDLNACastHandler() = DLNACastHandler

    /** The position query of the running cast: the position the cast reached (no track length known). */
    fun getCastAction(): (DLNAActionCallback.GetPositionInfo) -> Unit = { callback ->
        if (DLNACastHandler.device == null) callback.onFailed("no cast") else callback.onSuccess(GetPositionInfoVO(DLNACastHandler.position, null))
    }

    /** Searches the devices, casts to one and drives its playback, telling the registered listeners. */
    object DLNACastHandler {
        private val main = Handler(Looper.getMainLooper())
        private var deviceListener: OnCastMediaDeviceRegistryListener? = null
        private var castListener: DLNACastEventListener? = null
        private var playListener: DLNAPlayEventListener? = null
        private var seekListener: DLNASeekToEventListener? = null

        /** The device cast to, null before a cast. */
        var device: CastMediaDevice? = null
            private set

        /** Whether the device plays. */
        var playing = false
            private set

        /** The position (ms) the cast was sought to. */
        var position = 0L
            private set

        fun init(context: Context) {
            device = null
            playing = false
            position = 0L
        }

        fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
            deviceListener = listener
        }

        fun registerActionCallbacks(
            cast: DLNACastEventListener,
            pause: DLNAPauseEventListener,
            play: DLNAPlayEventListener,
            seek: DLNASeekToEventListener,
            stop: DLNAStopEventListener
        ) {
            castListener = cast
            playListener = play
            seekListener = seek
        }

        /** The cast service's binding: nothing runs behind the stand-in. */
        fun bindCastService(context: Context) = Unit

        fun unbindCastService(context: Context) = Unit

        /** Tells the device listener of every device added. */
        fun searchDevice() {
            devices.toList().forEach { deviceListener?.onDeviceAdded(it) }
        }

        /**
         * Casts [video] to [device]: recorded when the device was added, else failed. The answer
         * comes later on the main thread, as a device's answer over the network would.
         */
        fun cast(device: CastMediaDevice, video: CastVideo) {
            if (device !in devices) {
                main.post { castListener?.onFailed("device not found") }
                return
            }
            casts.add(device to video)
            this.device = device
            playing = false
            position = 0L
            main.post { castListener?.onSuccess(video.url) }
        }

        fun play() {
            playing = device != null
            if (playing) playListener?.onSuccess(null) else playListener?.onFailed("no cast")
        }

        fun seekTo(position: Long) {
            this.position = position
            seekListener?.onSuccess(position)
        }

        /** Forgets the listeners. */
        fun release() {
            deviceListener = null
            castListener = null
            playListener = null
            seekListener = null
        }

        internal fun stateOf(device: CastMediaDevice): String = when {
            device != this.device -> "STOPPED"
            playing -> "PLAYING"
            else -> "PAUSED_PLAYBACK"
        }
    }
}
