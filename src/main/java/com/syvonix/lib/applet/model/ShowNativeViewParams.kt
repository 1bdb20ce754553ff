package com.syvonix.lib.applet.model

import com.google.gson.JsonObject

/**
 * A native view to place over a page (showNativeView, updateNativeView): its id, its type
 * ("live-player", "live-pusher", "camera"), where it goes ([style], in dp) and its own [data].
 */
class ShowNativeViewParams(
    val nativeViewId: String,
    val type: String? = null,
    val style: Style? = null,
    val data: JsonObject? = null,
    /** Set when the view is drawn in the page's own layer (an embedded widget), not over it. */
    var sameLayer: Boolean = false
) {
    /** The view's place and size over the page, in dp; a field left out keeps its value. */
    class Style(val width: Float? = null, val height: Float? = null, val top: Float? = null, val left: Float? = null)
}
