/*
 * Follows a single redirect by resending the original request to the resolved Location URL.
 */
package com.syvonix.lib.applet.network

import okhttp3.Interceptor
import okhttp3.Response

class RedirectInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        //重定向时按Location地址重新请求
        if (response.isRedirect) {
            val location = response.header("Location")
            if (!location.isNullOrEmpty()) {
                // A relative Location resolves against the URL that produced the response, and a
                // null result keeps the original response. Closing first frees the connection, and
                // a second redirect is returned as it is.
                response.request().url().resolve(location)?.let { httpUrl ->
                    response.close()
                    return chain.proceed(
                        request.newBuilder()
                            .url(httpUrl.toString())
                            .build())
                }
            }
        }
        return response
    }
}
