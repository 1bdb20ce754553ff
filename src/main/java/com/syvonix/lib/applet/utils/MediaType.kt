/*
 * Maps each media kind to the media-store collection its rows are inserted into; IMAGE is the one
 * kind defined.
 */
package com.syvonix.lib.applet.utils

import android.net.Uri
import android.provider.MediaStore

/** A kind of media the device's media store keeps, with the store's collection for it. */
enum class MediaType(val collection: Uri) {
    IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
}
