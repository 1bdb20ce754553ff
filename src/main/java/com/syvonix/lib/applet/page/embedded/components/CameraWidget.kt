package com.syvonix.lib.applet.page.embedded.components

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The "camera" native view: the camera's preview ([ShowNativeViewParams.data]'s devicePosition
 * "front" or the back one) over the page. Photos and recordings are the camera context's work,
 * so the view itself runs no task.
 */
class CameraWidget : INativeView {

    private var camera: Camera? = null

    override fun onCreateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        val front = params.data?.get("devicePosition")?.takeIf { !it.isJsonNull }?.asString == "front"
        val view = SurfaceView(activity)
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    val facing = if (front) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
                    val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                        Camera.CameraInfo().also { info -> Camera.getCameraInfo(it, info) }.facing == facing
                    } ?: 0
                    camera = Camera.open(id).apply {
                        setPreviewDisplay(holder)
                        startPreview()
                    }
                } catch (e: Exception) {
                    FLog.e(TAG, "camera preview", e)
                    eventChannel.send("error", mapOf("errMsg" to e.message))
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) = release()
        })
        return view
    }

    override fun onUpdateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, view: View) {}

    override fun onInvokeNativeViewTask(activity: FinAppHomeActivity, params: InvokeNativeViewTaskParams, view: View, callback: INativeView.ICallback) {
        callback.onFail(mapOf("reason" to "camera tasks go through the camera context"))
    }

    override fun onDestroyView(activity: FinAppHomeActivity, nativeViewId: String, view: View) = release()

    private fun release() {
        camera?.apply {
            stopPreview()
            release()
        }
        camera = null
    }

    private companion object {
        const val TAG = "CameraWidget"
    }
}
