/*
 * Decodes each preview frame with one shared ZXing reader and posts every newly read code to the
 * page on the main thread. The last text read is kept across frames, so the same code read again
 * is dropped.
 */
package com.syvonix.lib.applet.page.camera

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.syvonix.lib.applet.camera.device.FinCamera
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject

/**
 * Reads codes (QR, bar codes) in a scanning camera's preview frames (NV21) and tells the page of
 * each new one read ("onCameraScanCode": the code's type and text).
 */
class ScanCodeCallback(private val pageCore: PageView2) : FinCamera.FrameCallback() {

    private val reader = MultiFormatReader()
    private var lastResult: String? = null

    override fun onFrame(camera: FinCamera<*>, data: ByteArray, width: Int, height: Int) {
        // The source covers the whole frame (left and top 0, full width and height, not mirrored),
        // and ZXing reads only the leading Y plane of the NV21 data.
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            return
        } finally {
            // The reset runs whether decoding succeeded or not, so state from this frame's
            // decodeWithState is not carried into the next frame.
            reader.reset()
        }
        // A code held in view is reported only once, but after a different code has been read it
        // can be reported again.
        if (result.text == lastResult) return
        lastResult = result.text
        val params = JSONObject().put("type", result.barcodeFormat.name).put("result", result.text).toString()
        // The post is made on the main thread's handler whatever thread delivered the frame.
        MainThreadHandler.getHandler().post { pageCore.notifySubscribers("onCameraScanCode", params) }
    }
}
