/*
 * Gson target pairing a map id with its markers' callout layouts; the list stays null when absent.
 */
package com.syvonix.lib.applet.sdk.map.model

/** The custom callouts of one map's markers (the page's updateNativeMapMarkers). */
class MapMarkersCustomCallout {
    var mapId: String = ""
    var customCallout: MutableList<CustomCalloutCoverParams>? = null
}
