/*
 * Makes a SurfaceView and a camera that draws to it through a surface provider. The camera is
 * registered with the screen's camera manager under the top page's id, and it is opened only once
 * the surface exists. Losing the surface stops the camera, and destroying the view also
 * unregisters it. The options are read from the view's data each time they are needed, so
 * "devicePosition" decides both the provider's camera id and the device opened. Failures while
 * opening reach the page as an "error" event.
 */
package com.syvonix.lib.applet.page.embedded.components

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ScreenSize

/**
 * The "camera" native view: the top page's camera ([RealisticCamera1], opened as
 * [ShowNativeViewParams.data] says: devicePosition "front" or the back one, resolution, mode,
 * flash, frameSize), its preview on the view, over the page. It is the page's camera in
 * [FinCameraManager] while the view is shown, so photos and recordings are the camera context's
 * work and the view itself runs no task.
 */
class CameraWidget : INativeView {

    /**
     * This holds the camera made by the last onCreateView, and onDestroyView acts on it.
     */
    private var camera: RealisticCamera1? = null

    override fun onCreateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // A missing or JSON-null option reads as null.
        fun option(name: String) = params.data?.get(name)?.takeIf { !it.isJsonNull }?.asString
        val view = SurfaceView(activity)
        val camera = RealisticCamera1(activity, object : CameraSurfaceProvider {
            // The size is read when the camera asks for it, so it follows the view's laid-out
            // size, which is 0x0 before layout.
            override fun getSize() = ScreenSize(view.width, view.height)
            // Any position not given reads as "back".
            override fun getCameraId2() = option("devicePosition") ?: "back"
            override fun getSurface(): Surface = view.holder.surface
        })
        // The camera is tagged with the top page's pageCoreId under the same key the camera
        // layer's views carry, and a current page must be present.
        camera.setTag(R.id.fin_applet_camera_webview_id, activity.currentPage!!.pageCore.pageCoreId)
        // The camera is registered before its surface exists, so the manager knows it before it
        // opens.
        FinCameraManager.getInstance(activity).addCamera(camera)
        this.camera = camera
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // Opening waits for this callback because the preview needs the surface to
                    // draw on.
                    val ids = camera.getCameraIds()
                    val options = RealisticCamera.CameraOptions(option("resolution"), option("mode"), option("flash"), option("frameSize"))
                    // Anything other than "front", a missing value included, opens the back
                    // camera.
                    camera.open(if (option("devicePosition") == "front") ids.getFront() else ids.getBack(), options,
                        object : RealisticCamera.OpenCallback {
                            override fun onOpened(status: RealisticCamera.CameraOptions) {}
                        })
                } catch (e: Exception) {
                    FLog.e(TAG, "camera preview", e)
                    // The exception's message may be null, and the page receives it as errMsg
                    // either way.
                    eventChannel.send("error", mapOf("errMsg" to e.message))
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            // The camera stops when the surface goes away, but it stays registered with the
            // manager until onDestroyView.
            override fun surfaceDestroyed(holder: SurfaceHolder) = camera.stop()
        })
        return view
    }

    override fun onUpdateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, view: View) {}

    override fun onInvokeNativeViewTask(activity: FinAppHomeActivity, params: InvokeNativeViewTaskParams, view: View, callback: INativeView.ICallback) {
        // This always fails, since the view itself runs no tasks.
        callback.onFail(mapOf("reason" to "camera tasks go through the camera context"))
    }

    override fun onDestroyView(activity: FinAppHomeActivity, nativeViewId: String, view: View) {
        camera?.let {
            // The camera is unregistered before it is stopped.
            FinCameraManager.getInstance(activity).removeCamera(it)
            it.stop()
        }
        // Clearing the field makes a second destroy do nothing.
        camera = null
    }

    private companion object {
        const val TAG = "CameraWidget"
    }
}
