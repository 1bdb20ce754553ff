/*
 * Receives the outcome of an ApiCall: onResponse for any HTTP reply, error statuses included, and
 * onFailure when no reply arrived.
 */
package com.syvonix.lib.applet.network.http

/**
 * Receives the answer of an [ApiCall]: the server's response, successful or not, or the error that
 * kept it from arriving.
 */
interface ApiCallback<T> {

    fun onResponse(call: ApiCall<T>, response: ApiResponseWrapper<T>)

    fun onFailure(call: ApiCall<T>, t: Throwable)
}
