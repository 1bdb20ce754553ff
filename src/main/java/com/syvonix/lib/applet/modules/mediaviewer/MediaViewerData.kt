/*
 * Describes one page of the viewer. It is Serializable so that a list of items can travel in the
 * viewer's intent; the poster is optional.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/**
 * One item the media viewer shows: its [type] ([TYPE_IMAGE] or [TYPE_VIDEO]), [path] (a local
 * file or a network url), a video's [poster], and whether a long press offers its menu.
 */
data class MediaViewerData(
    val type: Int,
    val path: String,
    val poster: String?,
    val showMenu: Boolean
) : Serializable {

    /**
     * Builds an item with no poster, for callers, Java ones included, that have none.
     */
    constructor(type: Int, path: String, showMenu: Boolean) : this(type, path, null, showMenu)

    companion object {
        // The viewer treats any value other than TYPE_VIDEO as an image.
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2
    }
}
