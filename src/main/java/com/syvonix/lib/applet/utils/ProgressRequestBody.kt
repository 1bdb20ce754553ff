/*
 * Reports upload progress by writing the wrapped body through a counting sink, so the listener
 * sees the running total each time a chunk reaches the real sink.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * A request body that sends [body] and tells [listener] how much of it has been written.
 */
class ProgressRequestBody(private val body: RequestBody, private val listener: ProgressListener) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            private var written = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                // done is true when the count reaches the declared length: three 4 KB chunks of a
                // 12 KB body report done only on the third.
                written += byteCount
                listener.update(written, total, written == total)
            }
        })
        body.writeTo(counting)
        // Flushing pushes the buffer's remainder through the counting sink; without it the last
        // bytes would be neither sent nor counted.
        counting.flush()
    }
}
