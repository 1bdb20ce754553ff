package com.syvonix.lib.applet.model

import android.view.SurfaceView

/**
 * A page's WebRTC video element (insertWebRTCVideo, updateWebRTCVideo, removeWebRTCVideo): its
 * [params] as the page sent them and the [surfaceView] its frames are drawn on.
 */
class WebRTCVideo(val params: Params, val surfaceView: SurfaceView) {

    /** The element's [id] and its place over the page in dp ([position]; null: the whole layout). */
    class Params(val id: String, val position: PlayerOptions.Position?)
}
