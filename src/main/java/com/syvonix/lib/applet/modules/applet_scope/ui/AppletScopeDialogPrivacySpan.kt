/*
 * A clickable span that opens the applet's privacy guide. When the custom doc is valid, it opens
 * customDocUrl straight away with guideTitle. Otherwise it fetches the privacy document from the
 * server, sending the JSON of the store config and the appId. A successful response opens
 * WebViewActivity with the returned HTML and a title built from the app title plus the guide
 * suffix. A request failure or an unsuccessful response logs the problem and shows a "no privacy
 * info" toast. The span is drawn in the same config link colors as the dialog's other links.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ToastHelper
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.request.api.CryptoRequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivacyDoc

/**
 * When isCustomDocValid is true, customDocUrl must be non-null, or the !! in onClick throws.
 */
internal class AppletScopeDialogPrivacySpan(private val dialog: AppletScopeDialog,
                                            private val isCustomDocValid: Boolean,
                                            private val customDocUrl: String?,
                                            private val guideTitle: String?,
                                            private val appInfo: FinAppInfo) :
    ClickableSpan() {

    override fun onClick(widget: View) {

        if (isCustomDocValid) {
            WebViewActivity.start(
                dialog.context,
                customDocUrl!!,
                guideTitle,
                dialogStyle = "default",
                appId = dialog.appContext.appId
            )
        } else {
            // The request is enqueued asynchronously, so the click returns at once and the page or
            // toast follows from the callback.
            CryptoRequestFactory.getApi().getAppletPrivacyDoc(
                gSon.toJson(appInfo.finStoreConfig), appInfo.appId
            ).enqueue(object :
                Callback<ApiResponse<PrivacyDoc>> {

                // Network or conversion failures are logged and answered with the generic
                // no-privacy-info toast.
                override fun onFailure(call: Call<ApiResponse<PrivacyDoc>>, t: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                    ToastHelper.showToast(dialog.context, dialog.context.getString(R.string.fin_applet_no_privacy_info_exists))
                }

                override fun onResponse(
                    call: Call<ApiResponse<PrivacyDoc>>,
                    response: Response<ApiResponse<PrivacyDoc>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<PrivacyDoc>
                        // The URL is passed as an empty string, so the page content comes from
                        // htmlStr, which is null when the response data is null.
                        WebViewActivity.start(
                            dialog.context,
                            "",
                            appInfo.appTitle + dialog.context.getString(R.string.fin_applet_privacy_protect_guide),
                            dialogStyle = "default",
                            htmlStr = body.data?.htmlStr,
                            appId = dialog.appContext.appId
                        )
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        // Builds a message from errorMsg, or from bodyError when errorMsg is
                        // blank. The message reaches only the unthrown Throwable, so the user sees
                        // the same toast as on failure.
                        val errorResponse = ApiError.convert(response)
                        val errorMsg =
                            if (errorResponse.errorMsg.isNullOrBlank()) errorResponse.bodyError
                            else errorResponse.errorMsg
                        // The error is only built, never thrown
                        Throwable(errorMsg)
                        ToastHelper.showToast(dialog.context, dialog.context.getString(R.string.fin_applet_no_privacy_info_exists))
                    }
                }
            })
        }
    }

    /**
     * Replaces the default link drawing with the config color for the current dark or light mode.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = if (dialog.systemDarkMode) dialog.authViewConfig.linkDarkColor else dialog.authViewConfig.linkLightColor
    }
}
