/*
 * Streams recorded audio frames to the mini-program's JavaScript side on a dedicated looper
 * thread. start() picks a mode from the engine type. With a J2V8 engine, frames are regrouped into
 * fixed-size chunks and injected directly. Otherwise they are appended to a temp file, and JS
 * receives temp URLs that address each chunk by offset. addFrame() posts to the handler the thread
 * creates, and the frame buffer and running offset are only touched there. A frame flagged last,
 * or stop(), queues an end message that closes the stream and quits the looper.
 */
package com.syvonix.mop.plugins.apis.media

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject

class AudioFrameManager(private val activity: FinAppHomeActivity) {
    private var isJ2V8 = false

    private var frameBuffer: ByteBuffer? = null

    private val audioQueue = LinkedBlockingQueue<ByteArray>()

    private fun startFrameThread(): Thread {
        return thread {

            // The handler below needs a looper on this thread; Looper.loop() at the end blocks
            // until the end message quits it.
            Looper.prepare()
            Looper.myLooper()?.let { loop ->
                var totalSize = 0L

                // handler stays null until this assignment runs, so addFrame() calls made before
                // it are silently dropped.
                handler = @SuppressLint("HandlerLeak")
                object : Handler(loop) {
                    override fun handleMessage(msg: Message) {
                        //arg1==-1代表结束
                        if (msg.arg1 == -1) {
                            outputStream?.let {
                                outputStream = null
                                it.close()
                            }

                            handler?.let {
                                handler = null
                                it.looper.quit()
                            }
                            return
                        }
                        val frameData = msg.obj as? ByteArray
                        if (frameData != null) {
                            val frameSize = msg.data.getLong("frameSize")
                            val isLastFrame = msg.data.getBoolean("isLastFrame")

                            // The buffer is reallocated whenever the requested chunk size changes,
                            // and a new buffer starts empty.
                            if (frameBuffer == null || frameBuffer!!.limit() != frameSize.toInt()) {
                                frameBuffer = ByteBuffer.allocate(frameSize.toInt())
                            }

                            if (isJ2V8) {
                                if (isLastFrame) {
                                    injectAudioData(frameData, true)
                                } else if (frameBuffer!!.remaining() >= frameData.size) {
                                    //引擎线程按长度切分buffer，push进队列，这里补满等buffer满了之后放进去。
                                    frameBuffer!!.put(frameData)
                                } else {
                                    // Example: frameSize 4096, 3000 bytes buffered, a 2048-byte
                                    // frame. 1096 bytes fill the buffer and the full 4096 are
                                    // injected. rewind() resets the position to 0, and the other
                                    // 952 bytes start the next chunk.
                                    val remaining = frameBuffer!!.remaining()
                                    frameBuffer!!.put(frameData, 0, remaining)
                                    injectAudioData(frameBuffer!!.toByteArray(), false)
                                    frameBuffer!!.rewind()
                                    frameBuffer!!.put(frameData, remaining, frameData.size - remaining)
                                }
                            } else {
                                // The cache file is capped at half the free space sampled in
                                // start(). Over the cap, the frame is discarded and an error event
                                // is sent, but recording does not stop.
                                if ((tempFile?.length() ?: 0L) < (availableBytes / 2)) {
                                    outputStream?.write(frameData)
                                    outputStream?.flush()
                                } else {
                                    val jsonObject = JSONObject()
                                    jsonObject.put("errMsg", "onFrameRecorded:fail frame cache is up to limit")
                                    sendToJs(jsonObject)
                                    return
                                }

                                tempFile?.let {
                                    // A final chunk covers whatever was written since the last
                                    // reported offset.
                                    val chunkSize = if (isLastFrame) {
                                        it.length() - totalSize
                                    } else {
                                        frameSize
                                    }
                                    // Example: frameSize 4096 with 1000-byte frames. The fifth
                                    // write makes the length 5000, so a URL for offset 0 and size
                                    // 4096 is sent and totalSize becomes 4096. The next URL goes
                                    // out once the length reaches 8192.
                                    if (it.length() - totalSize >= frameSize || isLastFrame) {
                                        val urlObject = JSONObject()
                                        val offset = totalSize
                                        val url = FinFileResourceUtil.createTempUrl(
                                            it,
                                            "offset" to offset.toString(),
                                            "frameSize" to chunkSize.toString(),
                                            "event" to "onFrameRecorded"
                                        )
                                        val json = JSONObject()
                                        json.put("url", url)
                                        json.put("isLastFrame", isLastFrame)
                                        urlObject.put("data", json)
                                        urlObject.put("method", "onFrameRecorded")
                                        sendToJs(urlObject)

                                        totalSize += frameSize
                                    }
                                } ?: return
                            }

                            // stop() runs on this thread, so its end message is queued and handled
                            // on a later loop pass.
                            if (isLastFrame) {
                                stop()
                            }
                        }
                    }
                }
                Looper.loop()
            }
        }
    }

    private var handler: Handler? = null

    /**
     * Events reach JS on the UI thread under the name onRecorderManager.
     */
    private fun sendToJs(jsonObject: JSONObject) {
        activity.runOnUiThread {
            activity.subscribeHandler("onRecorderManager", jsonObject.toString(), 0, null)
        }
    }

    private var availableBytes = 0L

    private var tempFile: File? = null

    private var outputStream: FileOutputStream? = null

    private var started = false

    fun start() {
        if (started) {
            return
        }
        isJ2V8 = activity.jsEngine is J2V8Engine

        if (!isJ2V8) {
            val file = FinFileResourceUtil.getTempFinFile(activity, "audioframe.tmp")

            if (file.exists()) {
                file.delete()
            }
            // The old file is deleted first, so file offsets start at 0 and line up with
            // totalSize.
            outputStream = FileOutputStream(file, true)
            tempFile = file

            availableBytes = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
        }

        audioQueue.clear()
        startFrameThread()
    }

    /**
     * Absolute get(i) copies bytes 0 until limit without moving the position.
     */
    private fun ByteBuffer.toByteArray(): ByteArray {
        val size = limit()
        val bytes = ByteArray(size)
        for (i in 0 until size) {
            bytes[i] = get(i)
        }
        return bytes
    }

    private fun injectAudioData(bytes: ByteArray, lastFrame: Boolean) {
        val v8Engine = activity.jsEngine as J2V8Engine
        v8Engine.createAudioDataBuffer(bytes.size)
        v8Engine.injectAudioDataBuffer("recorderManager", bytes, lastFrame)
    }

    fun addFrame(frameData: ByteArray?, frameSize: Long, isLastFrame: Boolean) {
        // Frames arrive one call late. The first non-null frame is only queued, and each later
        // call sends the oldest queued frame with the current call's frameSize and isLastFrame.
        handler?.let { loop ->
            if (audioQueue.isEmpty() && frameData != null) {
                audioQueue.add(frameData)
                return
            }

            frameData?.let {
                audioQueue.add(it)
            }

            loop.obtainMessage().also {
                // poll() gives null on an empty queue, which the handler skips.
                it.obj = audioQueue.poll()
                it.data = Bundle().also { data ->
                    data.putLong("frameSize", frameSize)
                    data.putBoolean("isLastFrame", isLastFrame)
                }
                it.sendToTarget()
            }
        }
    }


    fun stop() {
        // Posting through handler runs teardown on the frame thread, after frames already queued
        // there.
        handler?.let { loop ->
            loop.obtainMessage().also {
                it.arg1 = -1
                it.sendToTarget()
            }
        }
        started = false
        //录音结束1s后删除临时文件
        val file = tempFile
        // The file is deleted only if tempFile is still the same File object, so a start() that
        // stored a new one meanwhile keeps it.
        Handler(Looper.getMainLooper()).postDelayed({
            if (tempFile === file) file?.delete()
        }, 1000)
    }
}
