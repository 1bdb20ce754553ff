/*
 * Rewrites a request whose Content-Encoding header is gzip so that its body streams through gzip
 * on the way out. Method, headers and content type are kept.
 */
package com.syvonix.lib.applet.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

/**
 * Gzips the body of a request that declares "Content-Encoding: gzip" (as the private report
 * upload does); other requests pass unchanged.
 */
class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body()
        if (body == null || !"gzip".equals(request.header("Content-Encoding"), ignoreCase = true)) {
            return chain.proceed(request)
        }
        val gzipped = object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()

            // The compressed size is unknown before writing, so -1 makes the body go out chunked.
            override fun contentLength(): Long = -1

            override fun writeTo(sink: BufferedSink) {
                val gzipSink = Okio.buffer(GzipSink(sink))
                body.writeTo(gzipSink)
                // Closing the gzip sink writes the gzip trailer; without it the body would end
                // truncated.
                gzipSink.close()
            }
        }
        return chain.proceed(request.newBuilder().method(request.method(), gzipped).build())
    }
}
