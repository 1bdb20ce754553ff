package com.syvonix.lib.applet.media.frame

import android.util.Base64
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands a camera's preview frames to the applet's service while it runs: each frame as the
 * service event [event] with its width, height and data (an ArrayBuffer, sent as a native buffer
 * in Base64). A frame that comes while the last one is still on its way is dropped.
 */
class CameraFrameListener(private val activity: FinAppHomeActivity, private val event: String) {

    @Volatile
    private var running = false

    @Volatile
    private var sending = false

    fun start() {
        running = true
    }

    fun stop() {
        running = false
    }

    fun isRunning(): Boolean = running

    /** A preview frame of [width]×[height] (NV21 [data]): sent to the service while running. */
    fun onFrame(data: ByteArray, width: Int, height: Int) {
        if (!running || sending) return
        sending = true
        val params = JSONObject()
            .put("width", width)
            .put("height", height)
            .put("__nativeBuffers__", JSONArray().put(
                JSONObject().put("key", "data").put("base64", Base64.encodeToString(data, Base64.NO_WRAP))
            ))
            .toString()
        MainThreadHandler.getHandler().post {
            if (running) activity.notifyServiceSubscribeHandler(event, params, 0)
            sending = false
        }
    }

    /** The listener goes: it stops, and [callback] is told so. */
    fun remove(callback: ICallback?) {
        stop()
        callback?.onSuccess(apiOk("cameraFrameListenerRemove"))
    }
}
