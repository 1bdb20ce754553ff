/*
 * Builds a fresh JSONObject with three keys on each call.
 */
package com.syvonix.mop.plugins.maps.common.event

import org.json.JSONObject

/** What a plug-in event carries besides its data, for the SDK's trace of events: its name, size and page. */
fun buildEventExtra(event: String, params: String, viewId: Int?): JSONObject {
    // length counts the characters of params, not bytes; a null viewId becomes JSONObject.NULL so
    // the key stays present.
    return JSONObject()
        .put("event", event)
        .put("length", params.length)
        .put("viewId", viewId ?: JSONObject.NULL)
}
