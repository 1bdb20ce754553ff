package com.syvonix.lib.applet.service

import android.widget.LinearLayout
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import org.json.JSONObject
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package

/**
 * Issue 5's hand-over stand-in for service/AppService.kt, which issue 6 brings in with the JS
 * engine (this file goes then). The launch stops here: the service is asked to load and, with no
 * engine yet, never reports ready, so scripts and events sent to it are not run.
 */
class AppService(
    val activity: FinAppHomeActivity,
    val mEventListener: OnEventListener,
    val mApisManager: ApisManager
) : LinearLayout(activity), IAppService {

    var isServiceReady = false

    fun loadService() {}

    fun setWebViewBackgroundColor(backgroundColor: Int) {
        setBackgroundColor(backgroundColor)
    }

    /** The applet's event [event] at [timestamp], told to the service. */
    fun onFinAppletEvent(event: String, timestamp: Long = System.currentTimeMillis()) {
        subscribeHandler(event, JSONObject().put("timestamp", timestamp).toString())
    }

    fun onNetworkChange(isConnected: Boolean, networkType: String) {
        subscribeHandler("onNetworkStatusChange", JSONObject().put("isConnected", isConnected).put("networkType", networkType).toString())
    }

    /** The service's copy of the applet's info is refreshed (name and icon from the store). */
    fun updateAppInfo(finAppInfo: FinAppInfo) {
        subscribeHandler("onAppInfoUpdate", gSon.toJson(finAppInfo))
    }

    /** A launch error goes to the failure state, shown as the loading page's failure or a dialog. */
    inner class ErrorHandler {
        fun handleError(error: Error, showDialog: Boolean) {
            activity.finAppletContainer.loadHost().appletLoader.enterFailure(error, showDialog)
        }
    }

    fun errorHandler() = ErrorHandler()

    fun preLoadService() {}

    fun loadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        valueCallback.onReceiveValue(null)
    }

    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        valueCallback?.onReceiveValue(null)
    }

    override fun subscribeHandler(event: String?, params: String?) {}

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?) {}

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        valueCallback?.onReceiveValue(null)
    }
}
