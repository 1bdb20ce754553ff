package com.syvonix.lib.applet.modules.feedback

/**
 * One tile of the feedback image grid: an uploaded image (its local [imagePath] and the upload's
 * id [path]) or, made without arguments, the trailing "add" tile.
 */
class FeedBackImageItem(val imagePath: String = "", val path: String = "", val isImage: Boolean = false) {

    /** Whether the tile is an added image (not the "add" tile), as [isImage]. */
    val isAdded: Boolean get() = isImage

    /** The local file the preview shows, as [imagePath]. */
    val id: String get() = imagePath
}
