/*
 * Every event's data is parsed as JSON first, so bad data throws JSONException to the caller. Only
 * events whose names end in Video touch the shared id-to-view map.
 */
package com.syvonix.lib.applet.webrtc.event.parser

import android.view.SurfaceView
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.utils.AppContextUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the JSON a page sends with its WebRTC events. A video event gives a [WebRTCVideo]: insert
 * makes the element's surface view, update finds it again by its `id`, remove lets it go; an
 * update or remove of an id never inserted gives null. An audio event gives its JSON object.
 */
object WebRTCEventParser {

    /**
     * Lives as long as the object: an inserted view stays here until a remove with its id, and a
     * second insert with the same id replaces the stored view.
     */
    private val surfaceViews = HashMap<String, SurfaceView>()

    @Throws(JSONException::class)
    fun parse(event: String, data: String, callbackId: String?): Any? {
        val json = JSONObject(data)
        if (!event.endsWith("Video")) {
            return json
        }
        val id = json.optString("id")
        val surfaceView = when (event) {
            "insertWebRTCVideo" -> SurfaceView(AppContextUtils.getAppContext()).also { surfaceViews[id] = it }
            "removeWebRTCVideo" -> surfaceViews.remove(id)
            else -> surfaceViews[id]
        } ?: return null
        // With no position object the position is null; a missing edge or size inside it counts as
        // 0.
        val position = json.optJSONObject("position")?.let {
            PlayerOptions.Position(
                it.optDouble("left", 0.0).toFloat(),
                it.optDouble("top", 0.0).toFloat(),
                it.optDouble("width", 0.0).toFloat(),
                it.optDouble("height", 0.0).toFloat()
            )
        }
        return WebRTCVideo(WebRTCVideo.Params(id, position), surfaceView)
    }
}
