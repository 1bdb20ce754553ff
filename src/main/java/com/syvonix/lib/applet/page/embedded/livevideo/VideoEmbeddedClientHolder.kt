/*
 * Pairs the player and controller clients of one video, passing each non-null controller to the
 * listener before storing it, so the callback still reads the old value.
 */
package com.syvonix.lib.applet.page.embedded.livevideo

class VideoEmbeddedClientHolder {

    var playerClient: VideoPlayerEmbeddedWidget? = null

    var controllerClient: VideoControllerEmbeddedClient? = null
        set(value) {
            if (value != null) {
                listener?.onControllerChanged(value)
            }
            field = value
        }

    var listener: VideoControllerListener? = null

    interface VideoControllerListener {

        fun onControllerChanged(controller: VideoControllerEmbeddedClient)

    }
}
