/*
 * Routes the Retrofit reply of the interval update check. A 2xx answer hands its data to the
 * interval callback, and anything else ends in a log line.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The plain batch reply of the periodic update check: a success goes to [parent]; failures are
 * only logged, as the check runs unseen and tries again next interval.
 */
internal class GrayUpdateCallback(
    private val parent: IntervalUpdateCallback
) : Callback<ApiResponse<GrayAppletVersionBatchResp>> {

    override fun onFailure(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, t: Throwable) {
        FLog.e("FinStoreImpl", "intervalCheckForUpdates ${t.localizedMessage}")
    }

    override fun onResponse(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        response: Response<ApiResponse<GrayAppletVersionBatchResp>>
    ) {
        if (response.isSuccessful) {
            // A 2xx with no body or no data still reaches parent, as null.
            parent.onResult(response.body()?.data)
        } else {
            // The logged text is the parsed error message when there is one, else the raw error
            // body.
            val error = ApiError.convert(response)
            FLog.e("FinStoreImpl", "intervalCheckForUpdates ${error.errorMsg ?: error.bodyError}")
        }
    }
}
