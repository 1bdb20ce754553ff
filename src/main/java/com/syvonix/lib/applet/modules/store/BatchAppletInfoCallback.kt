/*
 * Handles the Retrofit response of the batch request for applet version info. A successful HTTP
 * response hands its data to DownloadAppletsCallback.onAppletsInfo, which carries on with the
 * download. A thrown failure or an unsuccessful HTTP status ends the flow instead, by calling
 * onError on the caller's FinSimpleCallback with a code and a localized message.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.toLocalMessage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp

class BatchAppletInfoCallback(
    private val parent: DownloadAppletsCallback,
    private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    private val context: Context
) : Callback<ApiResponse<GrayAppletVersionBatchResp>> {
    /**
     * Exceptions thrown during the call land here and are reported with the fixed code 12005 and
     * the localized get-applets-info-failed text, not with the throwable's message.
     */
    override fun onFailure(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        t: Throwable
    ) {
        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
        FLog.e("FinStoreImpl", "downloadApplets ${t.localizedMessage}")
        callback.onError(
            12005, toLocalMessage(
                context.getLocalResString(
                    R.string.fin_applet_error_code_get_applets_info_failed
                )
            )
        )
    }

    override fun onResponse(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        response: Response<ApiResponse<GrayAppletVersionBatchResp>>
    ) {
        // isSuccessful means an HTTP status in 200..299; any other status goes to the else branch.
        if (response.isSuccessful) {
            val apiResponse = response.body() as ApiResponse<GrayAppletVersionBatchResp>
            parent.onAppletsInfo(apiResponse.data)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val apiException: ApiError = ApiError.convert(response)
            // A null or blank errorMsg falls back to bodyError, so the log line carries whichever
            // text the server returned.
            val errorText = apiException.errorMsg.takeIf {
                !it.isNullOrBlank()
            } ?: apiException.bodyError
            FLog.e("FinStoreImpl", "downloadApplets ${Throwable(errorText).localizedMessage}")
            if (apiException != null) {
                // The code and message sent to the caller come from the ApiError's own localized
                // lookups, not from errorText.
                callback.onError(
                    apiException.getErrorLocalCode(context),
                    apiException.getErrorMsg(context)
                )
            } else {
                callback.onError(
                    12005, toLocalMessage(
                        context.getLocalResString(
                            R.string.fin_applet_error_code_get_applets_info_failed
                        )
                    )
                )
            }
        }
    }

}
