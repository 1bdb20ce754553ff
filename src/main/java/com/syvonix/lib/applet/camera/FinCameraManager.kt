/*
 * Tracks the cameras placed by one screen's pages, one manager per activity, and the per-page
 * flags that gate them. Cameras sit in an ordered list whose last element is current, so adding
 * moves a camera to the end and removing falls back to the previous one. Pages are matched by the
 * integer web view id each camera carries as a tag. Hidden, disabled and parameter state are kept
 * by that id, and device parameters by device camera id.
 */
package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.device.FinCamera
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CameraParams
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * The cameras the pages of one applet screen have placed (camera components), by the web view
 * (page) each belongs to (its [R.id.fin_applet_camera_webview_id] tag): the one added last is the
 * current camera, which the camera context's calls drive. A page's camera can be hidden or
 * disabled.
 */
class FinCameraManager private constructor() {

    private val cameras = ArrayList<FinCamera<*>>()
    private val hiddenWebviews = HashSet<Int>()
    private val disabledWebviews = HashSet<Int>()
    private val paramsJson = HashMap<Int, JSONObject>()
    private val cameraParams = HashMap<Int, CameraParams>()

    /** Adds [camera] as the current camera. */
    fun addCamera(camera: FinCamera<*>) {
        // Removing first keeps the list free of duplicates, so a re-added camera just moves to the
        // end.
        cameras.remove(camera)
        cameras.add(camera)
    }

    /** Takes [camera] away; the one added before it becomes current. */
    fun removeCamera(camera: FinCamera<*>) {
        cameras.remove(camera)
    }

    /** Takes away the cameras of web view [webviewId]. */
    fun removeCamera(webviewId: Int) {
        // A camera without an Int tag never matches and stays in the list.
        cameras.removeAll { webviewOf(it) == webviewId }
        hiddenWebviews.remove(webviewId)
        paramsJson.remove(webviewId)
    }

    fun currentCamera(): FinCamera<*>? = cameras.lastOrNull()

    fun getCurrentCamera(): FinCamera<*>? = currentCamera()

    fun getActiveCamera(): FinCamera<*>? = currentCamera()

    fun hasCamera(): Boolean = cameras.isNotEmpty()

    /** The parameters the page commands set on web view [webviewId]'s camera (devicePosition, flash, frameSize). */
    fun getCameraParamsJson(webviewId: Int): JSONObject? = paramsJson.getOrPut(webviewId) { JSONObject() }

    /** The parameters kept for device camera [cameraId] (its flash). */
    fun getCameraParams(cameraId: Int): CameraParams = cameraParams.getOrPut(cameraId) { CameraParams() }

    /** True when there is a current camera and its page's camera is not disabled. */
    fun hasWorkingCamera(): Boolean {
        val camera = currentCamera() ?: return false
        // A camera without a web view tag counts as working.
        return webviewOf(camera) !in disabledWebviews
    }

    /** Enables or disables the camera of web view [webviewId]. */
    fun setCameraEnabled(webviewId: Int, enabled: Boolean) {
        if (enabled) disabledWebviews.remove(webviewId) else disabledWebviews.add(webviewId)
    }

    fun setCameraHidden(webviewId: Int, hidden: Boolean) {
        if (hidden) hiddenWebviews.add(webviewId) else hiddenWebviews.remove(webviewId)
    }

    fun isCameraHidden(webviewId: Int): Boolean = webviewId in hiddenWebviews

    private fun webviewOf(camera: FinCamera<*>): Int? = camera.getTag(R.id.fin_applet_camera_webview_id) as? Int

    companion object {
        /**
         * Weak keys let a finished activity's manager be collected. Only getInstance is
         * synchronized; the manager's own collections have no locking.
         */
        private val instances = WeakHashMap<FinAppHomeActivity, FinCameraManager>()

        /** The cameras of [activity]'s pages. */
        @JvmStatic
        @Synchronized
        fun getInstance(activity: FinAppHomeActivity): FinCameraManager =
            instances.getOrPut(activity) { FinCameraManager() }
    }
}
