/*
 * Adapts Retrofit's Callback to ApiCallback, passing this ApiCall rather than the Retrofit call
 * and wrapping each response.
 */
package com.syvonix.lib.applet.network.http

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A store request over a Retrofit [Call]; [enqueue] answers an [ApiCallback] with the wrapped
 * response or the transport error.
 */
class ApiCall<T>(private val call: Call<T>) {

    fun enqueue(callback: ApiCallback<T>) {
        // A Retrofit Call can be enqueued only once, so a second enqueue on the same ApiCall
        // throws.
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                callback.onResponse(this@ApiCall, ApiResponseWrapper(response))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onFailure(this@ApiCall, t)
            }
        })
    }
}
