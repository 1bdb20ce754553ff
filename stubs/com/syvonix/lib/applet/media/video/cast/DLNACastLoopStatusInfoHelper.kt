// Stand-in: the DLNA cast stack's transport-state query (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/** Asks a device its transport state: "PLAYING", "PAUSED_PLAYBACK" or "STOPPED" (UPnP's names). */
object DLNACastLoopStatusInfoHelper {

    /** Takes a device's transport state. */
    interface StatusCallback {
        fun onStatus(state: String)
    }

    /** Answers [callback] with the state of [device]: what the stand-in's handler did with it last. */
    fun getCastStatusInfo(device: CastMediaDevice, callback: StatusCallback) {
        callback.onStatus(DLNACastHandlerHelper.DLNACastHandler.stateOf(device))
    }
}
