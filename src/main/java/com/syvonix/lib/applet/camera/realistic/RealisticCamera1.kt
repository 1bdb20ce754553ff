/*
 * Drives one android.hardware.Camera for a page camera. open stores its options and callback and
 * opens the device. It then sets the zoom limit, preview display, frame callback, flash and frame
 * size, and starts the preview. The preview goes through an adapter SurfaceHolder backed by the
 * surface provider. Recording unlocks the camera to a MediaRecorder and locks it back when done.
 * stop releases everything, switchCamera reopens with the stored options, and previewing and
 * paused mirror the preview's state for callers.
 */
package com.syvonix.lib.applet.camera.realistic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import java.io.File

/**
 * A page camera on Android's first camera API ([Camera]), its preview on the surface that
 * [surfaceProvider] gives; it records with [MediaRecorder]. Camera ids are the device's camera
 * indexes.
 */
@Suppress("DEPRECATION")
class RealisticCamera1(context: Context, private val surfaceProvider: CameraSurfaceProvider) : RealisticCamera<Int>(context) {

    /** The device's front and back camera ids (the first of each; the other when one is missing). */
    class CameraIds(private val front: Int, private val back: Int) {
        fun getFront(): Int = front

        fun getBack(): Int = back
    }

    /**
     * Null before open and after stop; most setters return early while it is null.
     */
    private var camera: Camera? = null
    /**
     * The id last opened; the CamcorderProfile lookups in startRecord use it.
     */
    private var cameraId = 0
    private var options: CameraOptions? = null
    private var openCallback: OpenCallback? = null
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var previewing = false
    private var paused = false

    /** The preview surface, as a holder (the form the camera takes it in). */
    private val holder = object : SurfaceHolder {
        override fun getSurface(): Surface = surfaceProvider.getSurface()
        // The surface's lifecycle belongs to the provider, so callbacks and size, type and format
        // requests are ignored.
        override fun addCallback(callback: SurfaceHolder.Callback?) {}
        override fun removeCallback(callback: SurfaceHolder.Callback?) {}
        override fun isCreating(): Boolean = false
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        // No drawing goes through this holder; it only passes the surface along.
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas?) {}
        // The frame is the provider's size, read at call time.
        override fun getSurfaceFrame(): Rect = surfaceProvider.getSize().let { Rect(0, 0, it.width, it.height) }
    }

    fun getCameraIds(): CameraIds {
        var front = -1
        var back = -1
        val info = Camera.CameraInfo()
        // Only the first camera of each facing is kept.
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && front < 0) front = id
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && back < 0) back = id
        }
        // Example: a device with only a back camera at index 0 gives front 0 and back 0. Front at
        // 1 and back at 0 give (1, 0), and no camera at all gives (0, 0).
        return CameraIds(if (front < 0) maxOf(back, 0) else front, if (back < 0) maxOf(front, 0) else back)
    }

    /** Opens camera [cameraId] as [options] say and starts its preview; [callback] is told once it runs. */
    fun open(cameraId: Int, options: CameraOptions, callback: OpenCallback) {
        // Stored before the device opens so switchCamera can reopen with the same options and
        // callback.
        this.cameraId = cameraId
        this.options = options
        this.openCallback = callback
        // Throws RuntimeException when the device cannot be opened, with the fields above already
        // set.
        val opened = Camera.open(cameraId)
        camera = opened
        val parameters = opened.parameters
        // Zoom ratios are in hundredths and the largest sits at index maxZoom: a ratio of 400
        // gives 4.0, and a missing one gives 1.0.
        options.maxZoom = if (parameters.isZoomSupported) {
            (parameters.zoomRatios?.getOrNull(parameters.maxZoom) ?: 100) / 100f
        } else 1f
        opened.setPreviewDisplay(holder)
        // Parameters are read on every frame, so the reported size follows setFrameSize.
        opened.setPreviewCallback { data, _ ->
            val size = camera?.parameters?.previewSize
            if (data != null && size != null) dispatchFrame(data, size.width, size.height)
        }
        // Applied only now, since both return at once while no camera is open. previewing is still
        // false here, so setFrameSize does not restart the preview.
        options.flash?.let { setFlash(it) }
        options.frameSize?.let { setFrameSize(it) }
        startPreview()
        // Called on the caller's thread right after the preview starts, with maxZoom filled in.
        callback.onOpened(options)
    }

    /** Opens camera [cameraId] in place of the current one, with the same options. */
    fun switchCamera(cameraId: Int) {
        // Does nothing before a first open.
        val options = options ?: return
        val callback = openCallback ?: return
        // The old device is released before the new one opens.
        stop()
        open(cameraId, options, callback)
    }

    /** [callback] reads the preview's frames for codes (the camera opened in "scanCode" mode). */
    fun setScanCodeCallback(callback: FrameCallback) = addFrameCallback(callback)

    fun isPreviewing(): Boolean = previewing

    /**
     * Also clears paused, through startPreview.
     */
    fun restartPreview() {
        camera?.stopPreview()
        previewing = false
        startPreview()
    }

    /** Stops a recording, the preview and the camera. */
    fun stop() {
        // stop throws when nothing has been recorded yet, so the error is swallowed here and the
        // recorder is still released.
        recorder?.runCatching { stop() }
        recorder?.release()
        recorder = null
        // The frame callback is removed first so no frame reaches dispatchFrame during teardown.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
        previewing = false
    }

    private fun startPreview() {
        camera?.startPreview()
        // Without a camera the preview counts as stopped.
        previewing = camera != null
        paused = false
    }

    override fun getCameraId(): Int = cameraId

    /**
     * False before open, since no options are stored yet.
     */
    override fun isScanMode(): Boolean = options?.isScanCode() == true

    override fun isRecording(): Boolean = recorder != null

    override fun startRecord(output: File) {
        val camera = camera ?: throw IllegalStateException("Camera not opened")
        output.parentFile?.mkdirs()
        // MediaRecorder can only take the camera while it is unlocked.
        camera.unlock()
        val mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.setCamera(camera)
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            // The high-quality profile sets the output format and encoders at once; without it
            // they are set by hand.
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                mediaRecorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH))
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }
            mediaRecorder.setOutputFile(output.absolutePath)
            // The recorder shares the preview surface, so the preview runs on while recording.
            mediaRecorder.setPreviewDisplay(holder.surface)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // On any failure the recorder is released and the camera locked back for preview use,
            // then the error goes to the caller.
            mediaRecorder.release()
            camera.lock()
            throw e
        }
        // Set only after start succeeds, so isRecording is true only for a running recorder.
        recorder = mediaRecorder
        recordFile = output
    }

    override fun stopRecord(callback: ResultCallback<File>) {
        val mediaRecorder = recorder
        val file = recordFile
        if (mediaRecorder == null || file == null) {
            callback.onError(IllegalStateException("Not recording"))
            return
        }
        // Cleared before stopping, so a second call reports "Not recording".
        recorder = null
        recordFile = null
        // A recorder stopped before it has written any frame throws: nothing was recorded.
        val stopped = runCatching { mediaRecorder.stop() }.isSuccess
        mediaRecorder.release()
        // Locked back so the camera can be reconfigured or released.
        camera?.lock()
        if (stopped) {
            callback.onSuccess(file)
        } else {
            // The output file is removed when nothing was recorded.
            file.delete()
            callback.onError(RuntimeException("Not recording"))
        }
    }

    override fun takePhoto(callback: ResultCallback<Bitmap>) {
        val camera = camera ?: run {
            callback.onError(IllegalStateException("Camera not opened"))
            return
        }
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null) { data, _ ->
                // Taking a picture stops the preview; it runs on once the picture is in.
                startPreview()
                // decodeByteArray gives null for bytes it cannot decode.
                val bitmap = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (bitmap != null) callback.onSuccess(bitmap)
                else callback.onError(IllegalStateException("No picture taken"))
            }
        } catch (e: RuntimeException) {
            // A refused capture is reported to the callback instead of thrown.
            callback.onError(e)
        }
    }

    override fun setZoom(zoom: Float): Float {
        val camera = camera ?: return 1f
        val parameters = camera.parameters
        if (!parameters.isZoomSupported) return 1f
        val ratios = parameters.zoomRatios ?: return 1f
        // The wanted ratio in hundredths: 2.5 becomes 250.
        val wanted = (zoom * 100).toInt()
        // Picks the largest ratio not above the wanted one. With ratios 100, 150, 200 and 300, a
        // zoom of 2.5 gives index 2 and returns 2.0. A zoom of 0.5 finds none, falls to index 0
        // and returns 1.0.
        val index = ratios.indexOfLast { it <= wanted }.coerceIn(0, parameters.maxZoom)
        parameters.zoom = index
        // parameters is a copy, so changes take effect only when set back.
        camera.parameters = parameters
        return ratios[index] / 100f
    }

    override fun setFlash(flash: String) {
        val camera = camera ?: return
        val parameters = camera.parameters
        // Any other string means auto.
        val mode = when (flash) {
            "on" -> Camera.Parameters.FLASH_MODE_ON
            "off" -> Camera.Parameters.FLASH_MODE_OFF
            "torch" -> Camera.Parameters.FLASH_MODE_TORCH
            else -> Camera.Parameters.FLASH_MODE_AUTO
        }
        // A mode the device lacks is skipped without error.
        if (parameters.supportedFlashModes?.contains(mode) == true) {
            parameters.flashMode = mode
            camera.parameters = parameters
        }
    }

    override fun setFrameSize(frameSize: String) {
        val camera = camera ?: return
        val parameters = camera.parameters
        // Sorted by pixel count, smallest first.
        val sizes = parameters.supportedPreviewSizes?.sortedBy { it.width * it.height }
        if (sizes.isNullOrEmpty()) return
        // The middle is index size/2, so of 4 sizes it is the third.
        val size = when (frameSize) {
            "small" -> sizes.first()
            "large" -> sizes.last()
            else -> sizes[sizes.size / 2]
        }
        val wasPreviewing = previewing
        // The preview is stopped while its size changes, and started again only if it was running.
        if (wasPreviewing) camera.stopPreview()
        parameters.setPreviewSize(size.width, size.height)
        camera.parameters = parameters
        if (wasPreviewing) startPreview()
    }

    override fun pause() {
        // The device stays open; only the preview stops.
        camera?.stopPreview()
        previewing = false
        paused = true
    }

    override fun resume() {
        // Before open this only clears paused.
        startPreview()
    }

    override fun isPaused(): Boolean = paused
}
