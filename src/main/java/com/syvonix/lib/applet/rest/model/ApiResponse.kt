package com.syvonix.lib.applet.rest.model

/**
 * The store server's reply envelope: the payload in data, and on failure the server's error code
 * and message. Gson leaves data null when the reply has none.
 */
data class ApiResponse<T>(
    val data: T,
    val errcode: String? = null,
    val error: String? = null
)
