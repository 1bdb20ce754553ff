/*
 * Answers the getNonBusinessDomainHtmlParams call with a JSON object that describes the running
 * applet: a display name, its avatar, and the URL the domain checker gives for the "business" key.
 * The result is built synchronously from the activity's app info and app context, then handed to
 * the callback in one step.
 */
package com.syvonix.lib.applet.api.htmlparams

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

internal class HtmlParamsApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    private val appContext: FinAppContext = activity.getAppContext()

    override fun apis(): Array<String> {
        return arrayOf(API_GET_NON_BUSINESS_DOMAIN_HTML_PARAMS)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events other than the one listed in apis() fall through, and the callback is not called.
        when (event) {
            API_GET_NON_BUSINESS_DOMAIN_HTML_PARAMS -> {
                sendHtmlParams(callback)
            }
        }
    }

    private fun sendHtmlParams(callback: ICallback) {
        val result = JSONObject()
        try {
            // App name
            val finAppInfo = activity.mFinAppInfo
            // A null or blank title falls back to the app id; for example, a title of "  " yields
            // appId.
            result.put(
                KEY_APP_NAME,
                finAppInfo.appTitle.takeIf { !it.isNullOrBlank() } ?: finAppInfo.appId
            )
            // App avatar
            result.put(KEY_APP_AVATAR, finAppInfo.appAvatar)

            // When getDomainChecker() returns null, the value is null, and org.json's put removes
            // the url key instead of storing it.
            result.put(KEY_URL, (appContext as FinAppContextInner).getDomainChecker()?.getUrl("business"))

            callback.onSuccess(result)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    companion object {
        private const val API_GET_NON_BUSINESS_DOMAIN_HTML_PARAMS = "getNonBusinessDomainHtmlParams"

        private const val KEY_APP_NAME = "appName"
        private const val KEY_APP_AVATAR = "appAvatar"
        private const val KEY_URL = "url"
    }
}
