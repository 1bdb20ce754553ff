/*
 * Runnable that, when run, tells the DLNA cast handler to play.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper

internal object CastPopupPlayRunnable : Runnable {

    override fun run() {
        DLNACastHandlerHelper.DLNACastHandler.play()
    }

}
