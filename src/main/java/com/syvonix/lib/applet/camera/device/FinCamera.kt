/*
 * Base of device cameras: it fixes the operations the camera APIs call and keeps two pieces of
 * shared state. Tags map resource ids to any value and read null when unset; FinCameraManager
 * reads the web view id from them. Frame callbacks sit in a copy-on-write list that subclasses
 * feed through dispatchFrame. Because of that list, a callback may add or remove callbacks while a
 * frame is being handed out.
 */
package com.syvonix.lib.applet.camera.device

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A device camera as the camera APIs drive it: photos, recordings, zoom, flash, preview frames
 * (told to the [FrameCallback]s added), pausing and resuming its preview. [T] is the type of its
 * camera id. Like a view it keeps tags by resource id (the camera's id, web view and page).
 */
abstract class FinCamera<T>(val context: Context) {

    /** Told each preview frame (NV21 bytes) of a camera. */
    abstract class FrameCallback {
        abstract fun onFrame(camera: FinCamera<*>, data: ByteArray, width: Int, height: Int)
    }

    /** Told the outcome of a camera's job. */
    interface ResultCallback<R> {
        fun onSuccess(data: R)

        fun onError(e: Throwable)
    }

    private val tags = SparseArray<Any?>()

    private val frameCallbacks = CopyOnWriteArrayList<FrameCallback>()

    /**
     * A null value is stored and reads back the same as an unset key.
     */
    fun setTag(key: Int, value: Any?) = tags.put(key, value)

    fun getTag(key: Int): Any? = tags.get(key)

    fun addFrameCallback(callback: FrameCallback) {
        // A callback added twice is kept once, so it gets each frame once.
        if (!frameCallbacks.contains(callback)) frameCallbacks.add(callback)
    }

    fun removeFrameCallback(callback: FrameCallback) {
        frameCallbacks.remove(callback)
    }

    /** Hands a preview frame to every frame callback. */
    protected fun dispatchFrame(data: ByteArray, width: Int, height: Int) {
        // Runs on whatever thread the subclass delivers frames on, and every callback gets the
        // same byte array.
        frameCallbacks.forEach { it.onFrame(this, data, width, height) }
    }

    abstract fun getCameraId(): T

    /** True when the camera scans codes rather than takes pictures. */
    abstract fun isScanMode(): Boolean

    abstract fun isRecording(): Boolean

    /** Starts recording video (with sound) into [output]. */
    abstract fun startRecord(output: File)

    /** Stops the recording: the file recorded, or an error ("Not recording" when there is nothing to keep). */
    abstract fun stopRecord(callback: ResultCallback<File>)

    /** Takes a photo: its picture, or an error. */
    abstract fun takePhoto(callback: ResultCallback<Bitmap>)

    /** Zooms to [zoom] (1 = none) as far as the camera can; the zoom it took. */
    abstract fun setZoom(zoom: Float): Float

    /** The flash: "on", "off", "auto" or "torch". */
    abstract fun setFlash(flash: String)

    /** The preview frames' size: "small", "medium" or "large". */
    abstract fun setFrameSize(frameSize: String)

    /** Stops the preview for now. */
    abstract fun pause()

    /** Starts the preview again after [pause]. */
    abstract fun resume()

    /**
     * True from pause until the preview starts again.
     */
    abstract fun isPaused(): Boolean
}
