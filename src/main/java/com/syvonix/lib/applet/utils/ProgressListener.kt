/*
 * Reports download progress by wrapping response bodies. A network interceptor swaps each body for
 * one whose source counts bytes as they are read and passes the running total to the listener.
 * Progress therefore follows the caller's consumption of the body, not the bytes arriving on the
 * socket.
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
 * Told how far a body being sent or received has got: [bytes] so far of [contentLength] (-1 when
 * unknown), [done] once it is complete.
 */
interface ProgressListener {
    fun update(bytes: Long, contentLength: Long, done: Boolean)
}

/** A client like this one whose responses' bodies tell [listener] how far they have been read. */
fun OkHttpClient.withProgressListener(listener: ProgressListener): OkHttpClient =
    newBuilder().addNetworkInterceptor { chain ->
        val response = chain.proceed(chain.request())
        // Responses without a body pass through unchanged.
        val body = response.body() ?: return@addNetworkInterceptor response
        response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }.build()

/** [body], telling [listener] of each part read from it. */
private class ProgressResponseBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {

    // Lazy, so the counting source is made once, on the first source() call, and every read goes
    // through the same counter.
    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(body.source()) {
            private var read = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val n = super.read(sink, byteCount)
                if (n > 0) read += n
                // Called on every read, including the final one that returns -1 and marks done. A
                // 10-byte body read in chunks of 8 and 2 reports 8, then 10, then 10 with done.
                listener.update(read, body.contentLength(), n == -1L)
                return n
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}
