package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import retrofit2.Response

/**
 * A failed store reply: the HTTP status, the server's error code and message read from the error
 * body's [ApiResponse] envelope, and the raw error body.
 */
class ApiError(
    val httpStatusCode: Int,
    val errorCode: String?,
    val errorMsg: String?,
    val bodyError: String?
) {

    /** The server's numeric error code, else the HTTP status. */
    fun getErrorLocalCode(context: Context): Int = errorCode?.toIntOrNull() ?: httpStatusCode

    /** The server's message, else the raw error body, else the HTTP status. */
    fun getErrorMsg(context: Context): String = when {
        !errorMsg.isNullOrBlank() -> errorMsg
        !bodyError.isNullOrBlank() -> bodyError
        else -> "HTTP $httpStatusCode"
    }

    companion object {

        fun convert(response: ApiResponseWrapper<*>): ApiError = convert(response.response)

        /** A body that is not the JSON envelope leaves errorCode and errorMsg null. */
        fun convert(response: Response<*>): ApiError {
            val bodyError = try {
                response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val envelope = try {
                getGSon().fromJson(bodyError, ApiResponse::class.java)
            } catch (e: Exception) {
                null
            }
            return ApiError(response.code(), envelope?.errcode, envelope?.error, bodyError)
        }
    }
}
