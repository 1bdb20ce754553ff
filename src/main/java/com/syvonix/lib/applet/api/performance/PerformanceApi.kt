/*
 * Lets applet calls record performance entries and request a webview preload on the host
 * activity's applet runtime. addPerformance parses a JSON array of entries with Gson and hands
 * each to the runtime's performanceManager in order. Unknown event names return without touching
 * the callback.
 */
package com.syvonix.lib.applet.api.performance

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal class PerformanceApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val ADD_PERFORMANCE = "addPerformance"
        private const val PRELOAD_WEBVIEW = "preloadWebview"
    }

    /**
     * Subclassing TypeToken keeps the List<Performance> element type at runtime, so Gson builds
     * Performance objects rather than generic maps.
     */
    private class PerformanceListToken : TypeToken<List<Performance>>()

    override fun apis(): Array<String> = arrayOf(
            ADD_PERFORMANCE,
            PRELOAD_WEBVIEW
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        when (event) {
            ADD_PERFORMANCE -> addPerformances(param, callback)
            PRELOAD_WEBVIEW -> preloadWebview(callback)
            else -> return
        }
    }

    private fun preloadWebview(callback: ICallback?) {
        // Passes the trigger label "manual"; success is reported as soon as the call returns.
        activity.finAppletContainer.getAppletRuntime().getWebViewPreloader().preload("manual")
        callback?.onSuccess(null)
    }

    private fun addPerformances(param: JSONObject, callback: ICallback?) {
        val performancesStr = param.optJSONArray("performances")
        // A missing "performances" key, or a value that is not a JSON array, fails with no
        // message.
        if (performancesStr == null) {
            callback?.onFail()
            return
        }
        try {
            val performances = getGSon().fromJson<List<Performance>>(performancesStr.toString(), PerformanceListToken().type)
            performances.forEach { performance ->
                activity.finAppletContainer.getAppletRuntime().performanceManager.addPerformance(performance)
            }
            callback?.onSuccess(null)
        } catch (t: Exception) {
            FLog.e("PerformanceModule", null, t)
            callback?.fail(t.localizedMessage ?: "")
        }
    }

}
