package com.syvonix.lib.applet.media.util

import android.media.MediaMetadataRetriever

/** Releases this retriever, ignoring a failure to. */
fun MediaMetadataRetriever.releaseQuietly() {
    try {
        release()
    } catch (e: Exception) {
        // already released or never set up
    }
}
