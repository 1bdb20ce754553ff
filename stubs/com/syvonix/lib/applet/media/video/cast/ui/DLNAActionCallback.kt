// Stand-in: the DLNA cast stack's action callbacks (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast.ui

/** The answers of the actions asked of the casting device. */
interface DLNAActionCallback {

    /** The answer to a position query: [onSuccess] with the device's position, or [onFailed]. */
    interface GetPositionInfo {
        fun onFailed(errMsg: String)

        fun onSuccess(result: GetPositionInfoVO)
    }
}

/** The casting device's position ([relTime], ms) in the track and the track's length ([trackDuration], ms; null: not known). */
class GetPositionInfoVO(val relTime: Long, val trackDuration: Long?)
