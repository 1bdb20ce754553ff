// Stand-in: the DLNA cast stack's device bean (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast.bean

/** A device on the network that plays cast media: its [id], [name] and UPnP [deviceType] ("MediaRenderer"). */
data class CastMediaDevice(val id: String, val name: String, val deviceType: String)
