/*
 * Posts files and feedback through CryptoRequestFactory.plain(), passing the store config as JSON.
 * Each reply is turned into exactly one success or error lambda call by answer. One shared
 * instance is made lazily.
 */
package com.syvonix.lib.applet.netdisk

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.UUID

/**
 * Sends files and feedback to a store server: a file to its upload endpoint, a user's feedback
 * to its feedback endpoint. Answers come on the network thread.
 */
class NetDiskManager private constructor() {

    /**
     * Uploads [file] alone (one file of one) to the store of [storeConfig]; [onSuccess] gets the
     * store's answer, [onError] the reason when the upload fails or the store refuses it.
     */
    fun compatUploadFile(
        storeConfig: FinStoreConfig, file: File,
        onSuccess: (NetDiskUploadResponse) -> Unit, onError: (String?) -> Unit
    ) {
        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)
        )
        // Each upload carries a fresh random UUID string. A success with no data hands onSuccess
        // an empty NetDiskUploadResponse.
        CryptoRequestFactory.plain()
            .uploadFile(gSon.toJson(storeConfig), 1, 0, UUID.randomUUID().toString(), file = part)
            .enqueue(answer({ onSuccess(it ?: NetDiskUploadResponse()) }, onError))
    }

    /**
     * Sends the feedback [req] to the store of [storeConfig]; [onSuccess] once the store took it,
     * [onError] the reason otherwise.
     */
    fun submitFeedback(storeConfig: FinStoreConfig, req: FeedbackReq, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        CryptoRequestFactory.plain().submitFeedback(gSon.toJson(storeConfig), req)
            .enqueue(answer({ onSuccess() }, onError))
    }

    /**
     * Success needs all three of: a 2xx status, a body, and an errcode that is null or empty. A
     * 2xx whose errcode is set goes to onError.
     */
    private fun <T> answer(onSuccess: (T?) -> Unit, onError: (String?) -> Unit) = object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val body = response.body()
            if (response.isSuccessful && body != null && body.errcode.isNullOrEmpty()) {
                onSuccess(body.data)
            } else {
                // When a body came back, its error field is passed, null or not; without a body,
                // the HTTP status message is passed.
                onError(body?.error ?: response.message())
            }
        }

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            onError(t.message)
        }
    }

    companion object {
        /**
         * by lazy is synchronized by default, so every caller gets the same instance.
         */
        private val shared by lazy { NetDiskManager() }

        @JvmStatic
        fun getInstance(): NetDiskManager = shared
    }
}
