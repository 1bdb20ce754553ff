/*
 * Timer listener that polls the status of the current cast device on each tick. It stops the
 * controller's timer once the bottom bar no longer reports casting. Status results go to a
 * RepeatStatusCallback that wraps this listener.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.DLNACastLoopStatusInfoHelper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.TimerListener

class CastPopupRepeatListener internal constructor(
    private val controller: CastPopupUIController
) : TimerListener {

    override fun onRepeat(timer: Int) {
        if (!CastingBottomBarUIController.isCasting()) {
            //判断个页面时候是在投屏状态，如果不是则停止定时器
            controller.finTimer.stop()
            FLog.d(controller.TAG, "stopTimer 1")
        }
        // No query is made while no device is casting.
        CastPopupUIController.castingDev?.let {
            DLNACastLoopStatusInfoHelper.getCastStatusInfo(it, RepeatStatusCallback(this))
        }
    }

    override fun onEnd(timer: Int) {
        FLog.d(controller.TAG, "onEnd")
    }

}
