package com.syvonix.lib.applet.service

import android.webkit.ValueCallback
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
) : IAppService {

    var isServiceReady = false

    fun loadService() {}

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
