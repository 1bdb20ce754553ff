package com.syvonix.lib.applet.model

import android.net.Uri

/** A picked or captured media file: its [uri] (to read it) and its local [path] where known. */
data class FileInfo(val uri: Uri?, val path: String?)
