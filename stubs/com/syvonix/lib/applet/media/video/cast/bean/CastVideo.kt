// Stand-in: the DLNA cast stack's video bean (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast.bean

/** The video handed to a device: its [url] (a network url or a local file's path) and [name]. */
data class CastVideo(val url: String, val name: String)
