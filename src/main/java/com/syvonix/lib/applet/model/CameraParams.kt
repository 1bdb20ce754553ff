package com.syvonix.lib.applet.model

import com.google.gson.annotations.SerializedName

/**
 * A page's camera element as the page hands it over (its "data"): its id ([cameraId], which names
 * its events), which camera ([devicePosition], "front" or "back"), the page ([webviewId]) it is in,
 * how it opens ([resolution], [mode], [flash], [frameSize]) and whether it starts hidden ([hide]).
 */
class CameraParams {
    var cameraId: String = "back"
        private set
    var devicePosition: String = "back"
        private set
    var webviewId: Int = 0
        private set
    private var resolution: String? = null
    var mode: String? = null
        private set
    @SerializedName("flash")
    private var flashValue: String? = null
    var frameSize: String? = null
        private set
    var hide: Boolean = false
        private set

    val flash: String? get() = flashValue

    /** The resolution asked for; "medium" when the page names none. */
    val resolutionCompat: String get() = resolution ?: "medium"

    fun setFlash(flash: String) {
        flashValue = flash
    }
}
