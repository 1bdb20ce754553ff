/*
 * Builds JSON payloads for map interactions and sends them to the applet layer through
 * ExtFinEventHelper. Each public notify method fills a detail object and calls dispatchEvent.
 * dispatchEvent wraps the detail with buildEventJson and posts it on the page channel under the
 * single name custom_event_onMapTask, tagged with the mapId as a view id. Cluster clicks take a
 * different route: notifyClusterClick assembles its own payload and sends it through
 * notifyServiceEvent on the service channel. The object keeps no state, so calls may come in any
 * order.
 */
package com.syvonix.mop.plugins.maps.map.event

import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.common.event.buildEventExtra
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

internal object MapEventLogger {

    /**
     * Returns a JSON string with mapId, eventName and an optional detail at the top level. Keys
     * from extra are copied to the same level afterward, so an extra key named mapId, eventName or
     * detail would replace the earlier value.
     */
    private fun buildEventJson(
        mapId: String,
        event: String,
        detail: JSONObject?,
        extra: JSONObject?
    ): String {
        val result = JSONObject()
        result.put("mapId", mapId)
        result.put("eventName", event)
        if (detail != null) {
            result.put("detail", detail)
        }
        if (extra != null) {
            val keys = extra.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // For a regionchange end event, extra {"type":"end"} yields a top-level
                // "type":"end" next to "detail".
                result.put(key, extra[key])
            }
        }
        return result.toString()
    }

    private fun dispatchEvent(
        mapId: String,
        event: String,
        detail: JSONObject? = null,
        extra: JSONObject? = null
    ) {
        val eventData = buildEventJson(mapId, event, detail, extra)
        // The mapId is also passed as a separate view id object, alongside the serialized event
        // and the extra that buildEventExtra builds from the same name and data.
        val viewIds = JSONObject()
        viewIds.put("mapId", mapId)
        ExtFinEventHelper.notifyPageSubscribeHandler("custom_event_onMapTask",
                eventData, null, buildEventExtra("custom_event_onMapTask", eventData, null), viewIds)
    }

    fun notifyTap(mapId: String, longitude: Double, latitude: Double) {
        val detail = JSONObject().put("longitude", longitude).put("latitude", latitude)
        dispatchEvent(mapId, "tap", detail)
    }

    private fun notifyServiceEvent(eventName: String, data: String) {
        ExtFinEventHelper.notifyServiceSubscribeHandler(eventName, data, 0, buildEventExtra(eventName, data, 0))
    }

    fun notifyMarkerTap(mapId: String, markerId: Long?) {
        // A null markerId is stored as JSONObject.NULL so the key stays present with a JSON null;
        // passing a plain null to put would drop the key instead.
        val detail = JSONObject().put("markerId", markerId ?: JSONObject.NULL)
        dispatchEvent(mapId, "markertap", detail)
    }

    fun notifyCalloutTap(mapId: String, markerId: Long?) {
        val detail = JSONObject().put("markerId", markerId ?: JSONObject.NULL)
        dispatchEvent(mapId, "callouttap", detail)
    }

    fun notifyUpdated(mapId: String) {
        dispatchEvent(mapId, "updated")
    }

    fun notifyRegionChange(
        mapId: String,
        begin: Boolean,
        causedBy: String? = null,
        rotate: Float? = null,
        skew: Float? = null,
        scale: Float? = null,
        longitude: Double? = null,
        latitude: Double? = null,
        sw_longitude: Double? = null,
        sw_latitude: Double? = null,
        ne_longitude: Double? = null,
        ne_latitude: Double? = null
    ) {
        // Begin events carry only causedBy, while end events carry rotate, skew, scale, the center
        // and the southwest and northeast corners. In org.json, putting a null value removes that
        // key, so missing arguments leave fields out. The nested objects are always added, even
        // when they end up empty.
        val type = if (begin) "begin" else "end"

        val detail = JSONObject()
        detail.put("type", type)
        if (begin) {
            detail.put("causedBy", causedBy)
        } else {
            detail.put("rotate", rotate)
            detail.put("skew", skew)
            detail.put("scale", scale)
            val latLng = JSONObject()
            latLng.put("longitude", longitude)
            latLng.put("latitude", latitude)
            detail.put("centerLocation", latLng)
            val region = JSONObject()
            val southwest = JSONObject()
            southwest.put("longitude", sw_longitude)
            southwest.put("latitude", sw_latitude)
            region.put("southwest", southwest)
            val northeast = JSONObject()
            northeast.put("longitude", ne_longitude)
            northeast.put("latitude", ne_latitude)
            region.put("northeast", northeast)
            detail.put("region", region)
        }

        // The type is repeated in extra so it also appears at the top level of the event, not only
        // inside detail.
        val extra = JSONObject()
        extra.put("type", type)

        dispatchEvent(mapId, "regionchange", detail, extra)
    }

    fun notifyPoiTap(mapId: String, poiName: String, longitude: Double, latitude: Double) {
        val detail = JSONObject()
            .put("name", poiName)
            .put("longitude", longitude)
            .put("latitude", latitude)
        dispatchEvent(mapId, "poitap", detail)
    }

    fun notifyAnchorPointTap(mapId: String, longitude: Double, latitude: Double) {
        val detail = JSONObject().put("longitude", longitude).put("latitude", latitude)
        dispatchEvent(mapId, "anchorpointtap", detail)
    }

    fun notifyClusterClick(mapId: String, clusterId: Long?, center: LatLng, markerIds: List<Long>) {
        val dataJson = JSONObject()
        dataJson.put("mapId", mapId)

        val clusterJson = JSONObject()
        // When clusterId is null, the key is left out entirely instead of being written as null.
        if (clusterId != null) {
            clusterJson.put("clusterId", clusterId)
        }
        val centerJson = JSONObject()
        centerJson.put("longitude", center.longitude)
        centerJson.put("latitude", center.latitude)
        clusterJson.put("center", centerJson)
        clusterJson.put("markerIds", JSONArray(markerIds))

        dataJson.put("cluster", clusterJson)
        // Unlike the other events, this one goes to the service handler, with the mapId inside the
        // payload instead of as a view id.
        notifyServiceEvent("mapMarkerClusterClick", dataJson.toString())
    }
}
