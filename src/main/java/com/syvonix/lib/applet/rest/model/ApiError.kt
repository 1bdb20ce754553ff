/*
 * A store error in one shape, whatever the source: a Retrofit error, a plain OkHttp reply or the
 * SDK's own withError. convert reads the error body once and tries to parse it as the ApiResponse
 * envelope to get the server's code and message. A body that does not parse keeps only the status
 * and the raw text. The getters then fall back from the server's values to the HTTP status: no
 * code gives the status as the code, and no message gives the body or "HTTP <status>".
 */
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
    var httpStatusCode: Int,
    val errorCode: String?,
    errorMsg: String?,
    bodyError: String?
) {

    /** The server's message; empty when it gave none. */
    val errorMsg: String = errorMsg.orEmpty()

    /** The raw error body; empty when there was none. */
    val bodyError: String = bodyError.orEmpty()

    /** The server's message, as the logs name it. */
    val error: String
        get() = errorMsg

    /** The store sends no title with an error, so the dialog shows the message under an empty one. */
    fun getErrorTitle(context: Context): String = ""

    /** The server's numeric error code, else the HTTP status. */
    fun getErrorLocalCode(context: Context): Int = errorCode?.toIntOrNull() ?: httpStatusCode

    /** The server's message, else the raw error body, else the HTTP status. */
    fun getErrorMsg(context: Context): String = when {
        // isNotBlank treats a message of only spaces as missing.
        errorMsg.isNotBlank() -> errorMsg
        // With errorMsg "" and bodyError "", status 502 gives "HTTP 502".
        bodyError.isNotBlank() -> bodyError
        else -> "HTTP $httpStatusCode"
    }

    /**
     * The error with [code] and [msg] (the caller's localized text) standing in where the server
     * gave no error code of its own, as for a bare HTTP failure of a file download.
     */
    fun translateSpecificError(code: Int, msg: String?, context: Context): ApiError =
        if (errorCode.isNullOrBlank()) ApiError(httpStatusCode, code.toString(), msg, bodyError) else this

    companion object {

        /**
         * The dialog title of an error code. The store's codes have none of their own (the download
         * titles are the failure screen's), so this is null and the default text is shown.
         */
        fun getTitleError(code: Int): ErrorTitle? = null

        /** True for an error code the user is told of: any but 0 (success). */
        fun isNeedAlert(code: Int): Boolean = code != 0

        /** An error the SDK raises itself: [code] is its error code, no HTTP status (0) is set. */
        fun withError(msg: String, code: Int): ApiError = ApiError(0, code.toString(), msg, null)

        /**
         * Unwraps the Retrofit response and reads it as the overload below does.
         */
        fun convert(response: ApiResponseWrapper<*>): ApiError = convert(response.response)

        /** A body that is not the JSON envelope leaves errorCode and errorMsg null. */
        fun convert(response: Response<*>): ApiError {
            val bodyError = try {
                // Reading the body consumes it, and a failed read leaves bodyError null.
                response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            return fromBody(response.code(), bodyError)
        }

        /** A failed plain OkHttp reply, such as a package download, read the same way. */
        fun convert(response: okhttp3.Response): ApiError {
            // Reads the whole body as the error text. A failed read gives null.
            val bodyError = try {
                response.body()?.string()
            } catch (e: Exception) {
                null
            }
            return fromBody(response.code(), bodyError)
        }

        private fun fromBody(httpStatusCode: Int, bodyError: String?): ApiError {
            val envelope = try {
                // A null body gives a null envelope. Text that is not JSON throws and also gives
                // null. JSON without the envelope's fields gives an envelope whose fields are
                // null.
                getGSon().fromJson(bodyError, ApiResponse::class.java)
            } catch (e: Exception) {
                null
            }
            // The server's errcode and error become errorCode and errorMsg. The raw body is kept
            // either way.
            return ApiError(httpStatusCode, envelope?.errcode, envelope?.error, bodyError)
        }
    }

    /** An error code with the title its dialog is shown under. */
    class ErrorTitle(val code: Int, val title: String)
}
