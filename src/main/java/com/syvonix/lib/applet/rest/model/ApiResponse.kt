package com.syvonix.lib.applet.rest.model

/**
 * The store server's reply envelope: the payload in data, and on failure the server's error code
 * and message. Gson leaves data null when the reply has none. [hashcode] names the applet
 * release sent; the client sends it back, and the server then leaves data out if it is unchanged.
 */
data class ApiResponse<T>(
    val data: T,
    val errcode: String? = null,
    val error: String? = null,
    val hashcode: String? = null
)
