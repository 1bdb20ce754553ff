package com.syvonix.lib.applet.media.video

/** A page's video player, as the widgets that draw it see it. */
interface IVideoPlayer {

    /** Draws the player where its page's widget is: told when the player has a new picture to show. */
    interface VideoPlayerCallback {
        fun scheduleRender()
    }
}
