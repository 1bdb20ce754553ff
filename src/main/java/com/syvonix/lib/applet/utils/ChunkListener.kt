/*
 * Lets a caller watch a response body's bytes as they are read. The client extension adds a
 * network interceptor that wraps each body in ChunkedResponseBody, whose forwarding source copies
 * every newly read range out to the listener. The listener runs on whichever thread reads the
 * body, and only as the body is consumed, so a body that is never read never reports.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * Told of each part of a response body as it arrives ([data], with [totalBytes] read so far), and
 * once more, without data and [isCompleted], when the body has ended.
 */
interface ChunkListener {
    fun onChunk(data: ByteArray?, totalBytes: Long, isCompleted: Boolean)
}

/** A client like this one whose responses' bodies hand each part read to [chunkListener]. */
fun OkHttpClient.dispatchChunkedDownloadHandling(chunkListener: ChunkListener): OkHttpClient =
    newBuilder().addNetworkInterceptor { chain ->
        val response = chain.proceed(chain.request())
        // A response without a body passes through unwrapped.
        val body = response.body() ?: return@addNetworkInterceptor response
        response.newBuilder().body(ChunkedResponseBody(body, chunkListener)).build()
    }.build()

/** [body], handing each part read from it to [listener]. */
private class ChunkedResponseBody(private val body: ResponseBody, private val listener: ChunkListener) : ResponseBody() {

    // Lazy and shared, so every source() call reads through one wrapper with one running total and
    // one completed flag.
    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(body.source()) {
            private var total = 0L
            private var completed = false

            override fun read(sink: Buffer, byteCount: Long): Long {
                val n = super.read(sink, byteCount)
                if (n > 0) {
                    total += n
                    val chunk = Buffer()
                    // The n new bytes are the last n in sink, so they are copied from sink.size()
                    // - n without being consumed. A sink of 100 bytes after a read of 30 gives
                    // bytes 70 to 99.
                    sink.copyTo(chunk, sink.size() - n, n)
                    listener.onChunk(chunk.readByteArray(), total, false)
                } else if (n == -1L && !completed) {
                    completed = true
                    listener.onChunk(null, total, true)
                }
                return n
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}
