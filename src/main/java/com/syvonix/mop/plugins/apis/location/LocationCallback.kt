/*
 * Bridges one location client's result to the applet's callback. A position becomes a JSON
 * success, and an error becomes a failure that apiFail builds from the event and the reason.
 */
package com.syvonix.mop.plugins.apis.location

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.sdk.location.model.Location
import org.json.JSONObject

/**
 * Answers the applet's call [event] with the position a location client reports (latitude,
 * longitude, speed, accuracies, altitude), or fails it with the client's reason.
 */
class LocationCallback(
    private val callback: ICallback,
    private val event: String
) : com.syvonix.lib.applet.sdk.location.LocationCallback {

    /**
     * The start of locating needs no answer to the applet.
     */
    override fun onStartLocation() = Unit

    override fun onLocationResult(location: Location) {
        // Every field is copied under its own key, exactly as read from the location.
        callback.onSuccess(
            JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("speed", location.speed)
                .put("accuracy", location.accuracy)
                .put("altitude", location.altitude)
                .put("verticalAccuracy", location.verticalAccuracy)
                .put("horizontalAccuracy", location.horizontalAccuracy)
        )
    }

    override fun onFailure(errorInfo: String?) {
        callback.onFail(apiFail(event, errorInfo))
    }
}
