/*
 * Turns the favorite-list API callback into two plain lambdas: a successful response hands its
 * data to onSuccess, and a transport failure or unsuccessful response is logged and reported
 * through onError with no details.
 */
package com.syvonix.lib.applet.modules.favorite

import com.syvonix.lib.applet.network.http.ApiCall
import com.syvonix.lib.applet.network.http.ApiCallback
import com.syvonix.lib.applet.network.http.ApiResponseWrapper
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

class FavoriteListCallback(private val onSuccess: (FavoriteAppletListResp?) -> Unit,
                  private val onError: () -> Unit) : ApiCallback<ApiResponse<FavoriteAppletListResp>>{

    override fun onFailure(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        t.localizedMessage
        onError()

    }

    override fun onResponse(call: ApiCall<ApiResponse<FavoriteAppletListResp>>, response: ApiResponseWrapper<ApiResponse<FavoriteAppletListResp>>) {
        if (response.isSuccessful()) {
            // The data may be null even on success, and it is passed on unchanged, so onSuccess
            // must handle null.
            val resp = (response.body() as ApiResponse<FavoriteAppletListResp>).data
            onSuccess(resp)
        } else {
            FLog.d("RestUtil", "response is not successful:${response}")
            val apiError = ApiError.convert(response)
            // Prefers the server's errorMsg and uses bodyError only when errorMsg is blank.
            val msg = if (apiError.errorMsg.isNotBlank()) {
                apiError.errorMsg
            } else {
                apiError.bodyError
            }
            Throwable(msg).localizedMessage
            onError()
        }
    }

}
