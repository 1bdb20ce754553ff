/*
 * Applies camera update commands sent by a page as JSON. The payload is parsed and dispatched on
 * its "cname" value. The normalized setting is written into the stored per-webview params JSON
 * and, when that webview's camera is not hidden, pushed to the live camera. Replies go through
 * sendResult, which posts to the main thread and hands an errMsg object to the page core. A false
 * return means the command was not handled: null input, no camera while the webview is not hidden,
 * an unknown cname, or a hidden camera for devicePosition or frameSize.
 */
package com.syvonix.lib.applet.page.camera

import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.toActivity as contextForActivity
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

class CameraCommandHandler(private val pageCore: PageView2) {

    fun handleCameraCommand(json: String?, callbackId: String?): Boolean {
        // A malformed string makes the JSONObject constructor throw; only null input returns false
        // here.
        val data = JSONObject(json ?: return false)
        val webviewId = data.optInt("webviewId")

        // Commands proceed when a camera exists or when this webview's camera is marked hidden, so
        // a hidden webview can still record settings and toggle visibility.
        if (!cameraManager.hasCamera() && !cameraManager.isCameraHidden(webviewId)) {
            return false
        }
        // optString yields an empty string for a missing key, which falls to the else branch and
        // returns false.
        return when (data.optString("cname") ?: return false) {
            "devicePosition" -> {
                val newValue = data.optString("data", "back")
                // Any other value falls back to back, e.g. "left" becomes "back".
                val devicePosition = if (newValue == "front" || newValue == "back") newValue else "back"

                val camera = cameraManager.getCameraParamsJson(webviewId)
                if (camera != null) {
                    camera.put("devicePosition", devicePosition)
                }

                if (!cameraManager.isCameraHidden(webviewId)) {
                    val embedCamera = cameraManager.getActiveCamera() as RealisticCamera1?
                    if (embedCamera != null) {
                        when (devicePosition) {
                            "front" -> embedCamera.switchCamera(embedCamera.getCameraIds().getFront())
                            else -> embedCamera.switchCamera(embedCamera.getCameraIds().getBack())
                        }
                    }
                    sendResult(callbackId, "updateCamera:ok")
                } else {
                    // No reply is sent here, yet the stored params JSON has already been updated.
                    return false
                }
                true
            }
            "flash" -> {
                val newValue = data.optString("data", "auto")
                val flash = if (newValue == "on" || newValue == "off" || newValue == "auto" || newValue == "torch") newValue else "auto"
                // If there is no current camera or its id is not an Int, the command is rejected
                // before any setting is stored.
                val exist = cameraManager.getCurrentCamera()?.getCameraId() as? Int ?: return false
                val camera = cameraManager.getCameraParams(exist)
                camera.setFlash(flash)

                val c = cameraManager.getCameraParamsJson(webviewId)
                if (c != null) {
                    c.put("flash", flash)
                }

                if (!cameraManager.isCameraHidden(webviewId)) {
                    cameraManager.getCurrentCamera()?.setFlash(flash)
                    sendResult(callbackId, "updateCamera:ok")
                } else {
                    // Unlike devicePosition and frameSize, a hidden camera still gets a reply and
                    // a true return.
                    sendResult(callbackId, "updateCamera:fail")
                }
                true
            }
            "frameSize" -> {
                // This branch reads its value from the frameSize key, not from data as the other
                // branches do.
                val newValue = data.optString("frameSize", "medium")
                val frameSize = if (newValue == "small" || newValue == "medium" || newValue == "large") newValue else "medium"

                val camera = cameraManager.getCameraParamsJson(webviewId)
                if (camera != null) {
                    camera.put("frameSize", frameSize)
                }

                if (!cameraManager.isCameraHidden(webviewId)) {
                    if (frameSize.isNotEmpty()) {
                        cameraManager.getCurrentCamera()?.setFrameSize(frameSize)
                        sendResult(callbackId, "updateCamera:ok")
                    }
                } else {
                    return false
                }
                true
            }
            "updateTCCamera" -> {
                val hide = data.optBoolean("hide", false)
                // Visibility is recorded per webview and the current camera is paused or resumed
                // to match; no reply is sent.
                cameraManager.setCameraHidden(webviewId, hide)
                if (hide) cameraManager.getCurrentCamera()?.pause()
                else cameraManager.getCurrentCamera()?.resume()
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * The optional callback can add fields to the result before it is serialized and passed to the
     * page core with the callback id.
     */
    fun sendResult(callbackId: String?, msg: String, callback: ((JSONObject) -> Unit)? = null) {
        MainThreadHandler.getHandler().post {
            val result = JSONObject()
            result.put("errMsg", msg)
            if (callback != null) {
                callback(result)
            }
            pageCore.invokeCallbackHandler(callbackId, result.toString())
        }
    }

    /**
     * Resolved on first use; the page context must resolve to a FinAppHomeActivity or the cast
     * throws.
     */
    private val cameraManager: FinCameraManager by lazy {
        FinCameraManager.getInstance(pageCore.context.contextForActivity() as FinAppHomeActivity)
    }

}
