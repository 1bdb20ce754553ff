/*
 * Gson target for one callout; width and height default to 0, which MapCustomCalloutHelper treats
 * as no size.
 */
package com.syvonix.lib.applet.sdk.map.model

/**
 * A marker's custom callout as the page lays it out (updateNativeMapMarkers, parsed with Gson):
 * the marker it belongs to and the callout's size in dp and text.
 */
class CustomCalloutCoverParams {
    var markerId: Long? = null
    var width: Float = 0f
    var height: Float = 0f
    var content: String? = null
}
