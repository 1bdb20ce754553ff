// Stand-in: the DLNA cast stack's device registry listener (the cast library is not among the project's files).
package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/** Told of the devices a search finds, loses or sees change. */
interface OnCastMediaDeviceRegistryListener {
    fun onDeviceAdded(device: CastMediaDevice)

    fun onDeviceRemoved(device: CastMediaDevice)

    fun onDeviceUpdated(device: CastMediaDevice)
}
