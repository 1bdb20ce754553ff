/*
 * Wraps a Retrofit Response, forwarding its success status, body and text unchanged. The body is
 * null for a non-2xx reply.
 */
package com.syvonix.lib.applet.network.http

import retrofit2.Response

/**
 * The server's answer to an [ApiCall]: the parsed body when the HTTP status is 2xx, else the
 * status and error body that ApiError reads.
 */
class ApiResponseWrapper<T>(val response: Response<T>) {

    fun isSuccessful(): Boolean = response.isSuccessful

    fun body(): T? = response.body()

    override fun toString(): String = response.toString()
}
