/*
 * Exposes methods to WebView JavaScript through @JavascriptInterface, with instances fetched from
 * InstanceCache using the companion map and Creator as the factory. Canvas resolves a canvas by id
 * through the activity's CanvasManager, and createArrayBuffer converts a numeric array from script
 * into a typed NIO buffer.
 */
package com.syvonix.lib.applet.page

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.utils.InstanceCache
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

class NativeGlobal private constructor(val activity: FinAppHomeActivity) {

    companion object {
        private const val TAG = "NativeGlobal"
        /**
         * Held by the companion, so entries stay for as long as the class is loaded.
         */
        private val nativeGlobalCache = HashMap<String, NativeGlobal>()

        fun getInstance(appHomeActivity: FinAppHomeActivity): NativeGlobal {
            return InstanceCache.getInstance(
                appHomeActivity, nativeGlobalCache, Creator
            )
        }

        object Creator : Function1<FinAppHomeActivity, NativeGlobal> {

            override fun invoke(it: FinAppHomeActivity): NativeGlobal {
                return NativeGlobal(it)
            }

        }
    }

    @JavascriptInterface
    fun helloWorld() {
        FLog.d(TAG, "helloWorld")
    }

    @JavascriptInterface
    fun Canvas(canvasId: String): ICanvas {
        FLog.d(TAG, "Canvas create")
        val canvasManager = CanvasManager.obtain(activity)
        // A null or non-ICanvas result makes this cast throw instead of returning.
        return canvasManager.getCanvas(canvasId) as ICanvas
    }


    @JavascriptInterface
    fun createArrayBuffer(type: String, data: DoubleArray): Buffer {
        // Each double is truncated and then narrowed to the target width. For Int8Array, 300.0
        // becomes 300 and then byte 44, and -1.7 becomes -1. Unsigned names share the signed
        // buffers, so 200.0 as Uint8Array is stored as byte -56.
        return when (type) {
            "Int8Array", "Uint8Array", "Uint8ClampedArray" -> {
                val bytes = ByteArray(data.size) { data[it].toInt().toByte() }
                ByteBuffer.wrap(bytes)
            }
            "Int16Array", "Uint16Array" -> {
                val shorts = ShortArray(data.size) { data[it].toInt().toShort() }
                ShortBuffer.wrap(shorts)
            }
            "Int32Array", "Uint32Array" -> {
                val ints = IntArray(data.size) { data[it].toInt() }
                IntBuffer.wrap(ints)
            }
            "Float32Array" -> {
                val floats = FloatArray(data.size) { data[it].toFloat() }
                FloatBuffer.wrap(floats)
            }
            "Float64Array" -> {
                // The buffer wraps the caller's array, so it shares storage with data instead of
                // copying it.
                DoubleBuffer.wrap(data)
            }
            "BigInt64Array", "BigUint64Array" -> {
                // NaN becomes 0 here, and large values have already lost precision as doubles.
                val longs = LongArray(data.size) { data[it].toLong() }
                LongBuffer.wrap(longs)
            }
            else -> throw IllegalArgumentException("Unsupported argument type($type)")
        }
    }


}
