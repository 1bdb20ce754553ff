package com.syvonix.lib.applet.media.video.cast.ui

/** The video a cast is asked for: its [src] (a network url or an applet path), [name] and the player's [position] (ms). */
data class VideoData(val src: String, val name: String?, val position: Long?)
