package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.DLNACastLoopStatusInfoHelper
import com.syvonix.lib.applet.modules.log.FLog

/** Takes the casting device's transport state that [listener]'s tick asked for, and logs it. */
internal class RepeatStatusCallback(private val listener: CastPopupRepeatListener) : DLNACastLoopStatusInfoHelper.StatusCallback {

    override fun onStatus(state: String) {
        FLog.d("CastPopupRepeatListener", "cast status: $state")
    }
}
