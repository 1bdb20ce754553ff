package com.syvonix.lib.applet.media.video

/** How a video player is set up: [cachePath], the folder its network videos are cached in. */
data class PlayerSettings(val cachePath: String)
