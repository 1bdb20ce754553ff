package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.api.BaseApi2.ApiCallback
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.device.FinCamera
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.compress.VideoCompressRequest
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.media.frame.CameraFrameListener
import com.syvonix.lib.applet.media.util.releaseQuietly
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.ext.isFileAbsent
import com.syvonix.lib.applet.modules.ext.no
import com.syvonix.lib.applet.modules.ext.or
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * The class answers a single API name. apiListener supplies the app config used for the temp
 * directory and the app context whose appId keys the scope manager.
 */
internal class CameraModule(
    activity: FinAppHomeActivity,
    private val apiListener: ApiListener
) : BaseApi2(activity) {

    companion object {
        private const val TAG = "CameraModule"
    }

    /**
     * Success results that arrive in camera ResultCallbacks are posted through this handler, so
     * the ICallback runs on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One listener serves the whole module: start, stop and remove of frame listening all go
     * through this instance, and onDestroy stops it.
     */
    private val frameListener =
        CameraFrameListener(activity, "cameraFrameListenerStart")
    /**
     * This is resolved on first use. The context must be a FinAppHomeActivity, or the cast throws
     * ClassCastException.
     */
    private val cameraManager by lazy {
        FinCameraManager.getInstance(context.toActivity() as FinAppHomeActivity)
    }

    /**
     * Being lazy, the same object is passed to both addFrameCallback and removeFrameCallback, so
     * stopCameraFrameListener removes exactly the instance that startCameraFrameListener added.
     */
    private val onFrameCallback by lazy {
        object : FinCamera.FrameCallback() {
            override fun onFrame(
                camera: FinCamera<*>,
                data: ByteArray,
                width: Int,
                height: Int
            ) {
                // Frames delivered while the manager reports no working camera are dropped and not
                // forwarded.
                if (!cameraManager.hasWorkingCamera()) {
                    return
                }

                frameListener.onFrame(data, width, height)
            }
        }
    }

    /**
     * This holds the compression task started in stopRecord. Its onCancel and onComplete handlers
     * clear it, and onDestroy cancels it.
     */
    private var pendingTask: AsyncTask<*, *, *>? = null

    /**
     * It is built from the app config on first use. startRecord and takePhoto both write into its
     * dirForWrite.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, apiListener.appConfig)
    }

    /**
     * The activity is re-resolved from context on every access, while cameraManager caches its own
     * lookup.
     */
    private val activity: FinAppHomeActivity
        get() = context.toActivity() as FinAppHomeActivity

    override fun apis(): Array<String> =
        arrayOf("cameraContextInvoke")

    override fun onDestroy() {
        super.onDestroy()

        // The task is cancelled with interruption allowed, and the field is cleared so no stale
        // task remains referenced.
        pendingTask?.apply {
            cancel(true)
            pendingTask = null
        }
        frameListener.stop()
    }

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback) {
        FLog.d(TAG, "onInvokeAsync event=$event param=$param")

        // Both event and param are required. If either is missing, the call returns without
        // touching the callback.
        if (event == null || param == null) {
            return
        }

        // optString yields an empty string, not null, for an absent key, so this elvis does not
        // end the call. An empty cname reaches the else branch of the when and is only logged. A
        // missing webviewId reads as 0.
        val cname = param.optString("cname") ?: return
        val webviewId = param.optInt("webviewId")

        // For removeCamera, the camera is disabled and removed in the manager before any scope
        // lookup. The call then continues into the "removeCamera" branch below, which also removes
        // it from the page's camera layout.
        if (cname == "removeCamera") {
            cameraManager.setCameraEnabled(webviewId, false)
            cameraManager.removeCamera(webviewId)
        } else if (cameraManager.isCameraHidden(webviewId)) {
            if (cname == "takePhoto" || cname == "startRecord") {
                val json = JSONObject()
                json.put("errMsg", "Not allow to invoke $cname if camera is hidden.")
                callback.onFail(json)
            }
            return
        }

        val appContext = apiListener.appContext
        // Without an appId no scope manager can be built, so the call ends without a reply.
        val appId = appContext.appId ?: return

        val appletScopeManager =
            AppletScopeManager(context, appId)

        // Both scope beans are looked up for every command, including those that need no scope. If
        // either bean is missing, the call ends silently.
        val cameraCheck = AppletScopeBean.getBean("scope.camera")
        cameraCheck ?: return
        val recordCheck =
            AppletScopeBean.getBean("scope.record") ?: return

        when (cname) {
            /**
             * method = cameraContextInvoke
             * cname = 'startRecord'
             * scopes: camera, record
             */
            "startRecord" -> {
                val request = ScopeRequest()
                request.addScope(cameraCheck)
                request.addScope(recordCheck)
                appletScopeManager.requestScope(request) { result ->
                    if (result) {
                        startRecord(cname, appletScopeManager, request, callback)
                    } else {
                        // If the combined request is refused, the camera scope is checked first.
                        // The microphone message is sent only when camera is allowed and record is
                        // not.
                        if (!appletScopeManager.isAllowed(cameraCheck)) {
                            appletScopeManager.authResultCallback(cameraCheck.scope, false)
                            callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                        } else if (!appletScopeManager.isAllowed(recordCheck)) {
                            appletScopeManager.authResultCallback(recordCheck.scope, false)
                            callback.onFail(apiFail(cname, "microphone unauthorized, auth deny"))
                        }
                    }
                }
            }
            /**
             * method = cameraContextInvoke
             * cname = 'stopRecord'
             * scopes: camera
             */
            "stopRecord" -> {
                val request = ScopeRequest()
                request.addScope(cameraCheck)
                // Stopping a recording checks only the camera scope, not the record scope.
                appletScopeManager.requestScope(request) { result ->
                    if (result) {
                        stopRecord(param, callback)
                    } else {
                        appletScopeManager.authResultCallback(cameraCheck.scope, false)
                        callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                    }
                }
            }
            /**
             * method = cameraContextInvoke
             * cname = 'removeCamera'
             * scopes: none
             */
            "removeCamera" -> {
                // result is null when there is no current page, page core or camera layout, and
                // null is treated like false. Both outcomes reply through onSuccess, and only
                // errMsg tells them apart.
                val result = activity.currentPage?.pageCore?.cameraLayout?.removeCamera(webviewId)
                if (result == true) {
                    val json = JSONObject()
                    json.put("errMsg", "removeCamera:ok")
                    callback.onSuccess(json)
                } else {
                    val json = JSONObject()
                    json.put("errMsg", "removeCamera:fail")
                    callback.onSuccess(json)
                }
            }
            /**
             * method = cameraContextInvoke
             * cname = 'cameraFrameListenerStart'
             * scopes: camera
             */
            "cameraFrameListenerStart" -> {
                val request = ScopeRequest()
                request.addScope(cameraCheck)
                appletScopeManager.requestScope(request) { result ->
                    appletScopeManager.authResultCallback(cameraCheck.scope, result)
                    if (result) {
                        startCameraFrameListener(param, callback)
                    } else {
                        callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                    }
                }
            }
            /**
             * method = cameraContextInvoke
             * cname = 'cameraFrameListenerStop'
             * scopes: none
             */
            "cameraFrameListenerStop" -> {
                stopCameraFrameListener(param, callback)
            }
            /**
             * method = cameraContextInvoke
             * cname = 'takePhoto'
             * scopes: camera
             */
            "takePhoto" -> {
                val request = ScopeRequest()
                request.addScope(cameraCheck)
                appletScopeManager.requestScope(request) { result ->
                    appletScopeManager.authResultCallback(cameraCheck.scope, result)
                    if (result) {
                        takePhoto(param, callback)
                    } else {
                        callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                    }
                }
            }
            /**
             * method = cameraContextInvoke
             * cname = 'setZoom'
             * scopes: none
             */
            "setZoom" -> {
                // setZoom skips the scope check and asks for the CAMERA runtime permission itself.
                setZoom(param, callback)
            }
            /**
             * method = cameraContextInvoke
             * cname = 'cameraFrameListenerRemove'
             * scopes: none
             */
            "cameraFrameListenerRemove" -> {
                removeFrameListener(param, callback)
            }
            else -> {
                // Unknown cnames, including an empty one, are only logged, and the callback is
                // never invoked.
                FLog.d(TAG, "invoke event=$event param=$param")
            }
        }
    }

    /**
     * Checks run in this order: a working camera, not scan mode, not already recording, then the
     * CAMERA and RECORD_AUDIO runtime permissions. request.requestScopeList.first() picks the
     * scope that onInvokeAsync added first, the camera scope, so its result is the one reported in
     * all three outcomes.
     */
    private fun startRecord(
        apiName: String,
        appletScopeManager: AppletScopeManager,
        request: ScopeRequest,
        callback: ICallback?
    ) {
        val hasWorkCamera = cameraManager.hasWorkingCamera()
        if (!hasWorkCamera) {
            FLog.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        val scanMode = cameraManager.currentCamera()?.isScanMode() == true
        if (scanMode) {
            callback?.onFail(apiFail(apiName, "Not allow to invoke startRecord in 'scanCode' mode"))
            return
        }

        val isRecording = cameraManager.currentCamera()?.isRecording() == true
        if (isRecording) {
            FLog.d(TAG, "startRecord fail(Already recording)")
            callback?.fail("is recording")
            return
        }

        (context as Activity).checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            ), {
                appletScopeManager.authResultCallback(request.requestScopeList.first().scope, true)
                val dir = tempDirProvider.dirForWrite
                // The name is the current epoch milliseconds plus ".mp4", for example "123.mp4".
                // stopRecord's finish derives the thumbnail name and the renamed video name from
                // it.
                val file = File(dir, System.currentTimeMillis().toString() + ".mp4")
                cameraManager.currentCamera()?.startRecord(file)
                // The ok reply is sent right after startRecord is called on the current camera,
                // without waiting for any result from it.
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "startRecord:ok")
                })
            }, onDenied = {
                appletScopeManager.authResultCallback(request.requestScopeList.first().scope, false)
                callback?.onFail(apiFail(apiName, "camera unauthorized, auth deny"))
            }, onDisallowByApplet = {
                appletScopeManager.authResultCallback(request.requestScopeList.first().scope, false)
                callback?.disableAuthorized(apiName)
            })
    }

    private fun stopRecord(param: JSONObject, callback: ICallback?) {
        if (cameraManager.hasWorkingCamera() != true) {
            FLog.d(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        val scanMode = cameraManager.currentCamera()?.isScanMode() == true
        if (scanMode) {
            FLog.d(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail(apiFail("cameraContextInvoke", "Not allow to invoke stopRecord in 'scanCode' mode"))
            return
        }

        val isRecording = cameraManager.currentCamera()?.isRecording()
        if (isRecording.no()) {
            FLog.d(TAG, "stopRecord fail(Not recording)")
            callback?.fail("is not recording")
            return
        }

        // compressed defaults to false when "data" or its "compressed" key is missing or not a
        // boolean. getJSONObject and getBoolean throw in those cases, and the catch maps any
        // throwable to false.
        val compressed = run {
            try {
                val data = param.getJSONObject("data")
                data.getBoolean("compressed")
            } catch (e: Throwable) {
                false
            }
        }

        // This local helper turns the error message "Not recording" into a "record time too short"
        // reply, and any other message into a plain onFail. Both replies are posted on the
        // handler.
        fun fail(message: String?) {
            handler.post {
                if (message == "Not recording") {
                    callback?.fail("record time too short")
                } else {
                    callback?.onFail()
                }
            }
        }

        // If output does not exist, finish returns without replying. Otherwise it writes a
        // thumbnail, renames the video and posts both paths. For "123.mp4" it produces
        // "tmp_thumb_123.jpg" and "tmp_123.mp4". For the compressed "cps-123.mp4" it produces
        // "tmp_thumb_cps-123.jpg" and "tmp_cps-123.mp4".
        fun finish(output: File) {
            if (!output.exists()) {
                return
            }

            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(output.absolutePath)
            // The frame at time 0 becomes a JPEG thumbnail at quality 75. When no frame can be
            // extracted, the reply simply leaves out tempThumbPath.
            val bitmap = retriever.getFrameAtTime(0)
            val thumbPath = if (bitmap != null) {
                val thumbFile = File(
                    output.parentFile,
                    "tmp_thumb_${output.name.replace(".mp4", ".jpg")}"
                )
                val fos = FileOutputStream(thumbFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                fos.flush()
                fos.close()
                bitmap.recycle()
                "finfile://${thumbFile.name}"
            } else {
                null
            }

            // The retriever is released before the rename, once it has finished reading the file
            // by its path.
            retriever.releaseQuietly()
            val tmpFile = File(output.parentFile, "tmp_${output.name}")
            output.renameTo(tmpFile)
            val videoPath = "finfile://${tmpFile.name}"

            handler.post {
                callback?.onSuccess(JSONObject().apply {
                    put("errMsg", "stopRecord:ok")
                    if (thumbPath != null) {
                        put("tempThumbPath", thumbPath)
                    }

                    put("tempVideoPath", videoPath)
                })
            }
        }

        cameraManager.currentCamera()?.stopRecord(
            object : FinCamera.ResultCallback<File> {
                override fun onSuccess(data: File) {
                    // A result file that isFileAbsent flags is reported as a too-short recording,
                    // not as a general failure.
                    if (data.isFileAbsent()) {
                        handler.post {
                            callback?.onFail(apiFail("stopRecord", "record time too short"))
                        }
                        return
                    }
                    // With compression, output goes to a "cps-" sibling of the recorded file, and
                    // finish runs on that output. onComplete deletes the uncompressed source and
                    // clears pendingTask.
                    if (compressed) {
                        val output = File(data.parentFile, "cps-${data.name}")
                        pendingTask = VideoCompressor
                            .compress(
                                context, VideoCompressRequest.create(data.absolutePath, output.absolutePath)
                            )
                            .onSuccess {
                                finish(output)
                            }
                            .onError {
                                callback?.onFail()
                            }
                            .onCancel {
                                callback?.onFail()
                                pendingTask = null
                            }
                            .onComplete {
                                data.delete()
                                pendingTask = null
                            }
                            .start()
                    } else {
                        // Without compression, the camera's own file is thumbnailed, renamed and
                        // reported.
                        finish(data)
                    }
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // The exception message goes to the local fail, which decides between the
                    // too-short reply and a plain failure.
                    fail(e.message)
                }

            })
    }

    private fun setZoom(param: JSONObject, callback: ICallback?) {
        // The reply name comes from the "event" key inside param, not from the outer event
        // argument. optString returns an empty string for an absent key.
        val event = param.optString("event") ?: ""
        val hasWorkCamera = cameraManager.hasWorkingCamera()
        if (!hasWorkCamera) {
            FLog.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        val data = param.optJSONObject("data")
        val valueFromData = data?.optDouble("zoom", 1.0)?.toFloat()
        // max keeps the zoom at or above 1.0. For example, a requested 0.5 becomes 1.0, while 2.5
        // stays 2.5. A data object without "zoom" gives 1.0 through optDouble's default.
        val value = max(valueFromData.or(1.0f), 1.0f)
        (context as Activity)
            .askForPermissions(Manifest.permission.CAMERA)
            .onGranted {
                val actualValue = cameraManager.currentCamera()?.setZoom(value)
                // The reply carries the value returned by the camera's setZoom, not the value that
                // was requested.
                callback?.onSuccess(apiOk(event).put("zoom", actualValue))
            }
            .onDenied {
                callback?.unauthorized(event, it)
            }
            .onDisallowByApplet {
                callback?.disableAuthorized(event)
            }
            .go()
    }

    /**
     * takePhoto does not ask for the runtime permission. It fails at once unless CAMERA is already
     * granted, and it also fails in scan mode.
     */
    private fun takePhoto(param: JSONObject, callback: ICallback?) {
        val hasWorkCamera = cameraManager.hasWorkingCamera()
        if (!hasWorkCamera) {
            callback?.onFail()
            return
        }

        val hasPermission = context.isPermissionGranted(Manifest.permission.CAMERA)
        if (!hasPermission) {
            callback?.onFail()
            return
        }

        val scanMode = cameraManager.currentCamera()?.isScanMode() == true
        if (scanMode) {
            callback?.onFail(apiFail("takePhoto", "Not allow to invoke takePhoto in 'scanCode' mode"))
            return
        }

        // "data" and "quality" are optional; a request without them uses the default quality.
        val data = param.optJSONObject("data")
        val quality = data?.optString("quality")

        val dir = tempDirProvider.dirForWrite
        cameraManager.currentCamera()?.takePhoto(object : FinCamera.ResultCallback<Bitmap> {
            override fun onSuccess(data: Bitmap) {
                val file = File(dir, "tmp_${System.currentTimeMillis()}.jpg")
                val fos = FileOutputStream(file)

                // quality maps to a JPEG quality: "high" is 90, "low" is 60 and "original" is 100.
                // Anything else is 75, including the empty string from a missing key and null from
                // a missing "data".
                data.compress(
                    Bitmap.CompressFormat.JPEG, when (quality) {
                        "high" -> 90
                        "low" -> 60
                        "original" -> 100
                        else -> 75
                    }, fos
                )

                fos.flush()
                fos.close()

                val tmpPath = "finfile://${file.name}"
                handler.post {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "takePhoto:ok")
                        put("tempImagePath", tmpPath)
                    })
                }
            }

            // Errors reply with a bare onFail called directly, without the handler post used on
            // success.
            override fun onError(e: Throwable) {
                callback?.onFail()
            }
        })
    }

    private fun removeFrameListener(param: JSONObject, callback: ICallback?) {
        // Removal is delegated to frameListener, keyed by this call's callback.
        frameListener.remove(callback)
    }

    private fun startCameraFrameListener(param: JSONObject, callback: ICallback?) {
        // A start while the listener is running fails, so each run registers the frame callback
        // only once.
        if (frameListener.isRunning()) {
            callback?.onFail()
            return
        }

        // getInt throws JSONException when "webviewId" is missing, which ends the call before the
        // listener starts.
        val webviewId = param.getInt("webviewId")
        frameListener.start()


        // The shared lazy callback is registered, and each frame passes the working-camera check
        // before reaching frameListener.
        cameraManager.currentCamera()?.addFrameCallback(onFrameCallback)

        callback?.onSuccess(apiOk("startCameraFrameListener"))
    }

    private fun stopCameraFrameListener(param: JSONObject, callback: ICallback?) {
        val webviewId = param.getInt("webviewId")

        // The same callback instance is removed before the listener is stopped, and the call
        // replies ok either way.
        cameraManager.currentCamera()?.removeFrameCallback(onFrameCallback)

        frameListener.stop()
        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }
}
