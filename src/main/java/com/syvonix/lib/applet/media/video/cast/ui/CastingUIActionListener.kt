package com.syvonix.lib.applet.media.video.cast.ui

/** Told when the cast popup shows and hides. */
interface CastingUIActionListener {
    fun onPopupShow()

    fun onPopupHide()
}
