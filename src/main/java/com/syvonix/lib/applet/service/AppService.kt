/*
 * Hosts the applet's service-layer script engine as a view tied to the home activity. At
 * construction it picks a J2V8 engine or a WebView engine, then calls init on it with an isGame
 * flag. The J2V8 choice becomes a debugger variant for remote-debug applets when that variant is
 * available. Almost every method forwards to that one engine; evaluateJavascript is routed through
 * the context's runOnUiThread helper. The subscribeHandler overloads build
 * ServiceJSBridge.subscribeHandler calls, and the engine is destroyed when the view leaves its
 * window.
 */
package com.syvonix.lib.applet.service

import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.widget.LinearLayout
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine

class AppService(
    val activity: FinAppHomeActivity,
    val mEventListener: OnEventListener,
    val mApisManager: ApisManager
) : LinearLayout(activity), IAppService {

    /**
     * Event names exposed as constants; none of them is read inside this class.
     */
    companion object {
        const val CUSTOM_EVENT_SERVICE_START = "custom_event_serviceStart"
        const val CUSTOM_EVENT_SERVICE_READY = "custom_event_serviceReady"
        //小游戏ready事件
        const val CUSTOM_EVENT_GAME_SERVICE_READY = "custom_event_gameServiceReady"
        const val CUSTOM_EVENT_GAME_CONFIG_UPDATE = "custom_event_gameConfigUpdate"
        const val CUSTOM_EVENT_CANVAS = "custom_event_canvas"
        const val CUSTOM_EVENT_INIT_LOGS = "custom_event_initLogs"
        const val CUSTOM_EVENT_H5_LOG_MSG = "custom_event_H5_LOG_MSG"
        const val CUSTOM_EVENT_APP_DATA_CHANGE = "custom_event_appDataChange"
        const val CUSTOM_EVENT_ON_LAUNCH_CALLED = "custom_event_onLaunchCalled"

        private const val TAG = "AppService"
    }

    /**
     * Starts false and is never set in this class, so callers own its updates.
     */
    var isServiceReady = false
    /**
     * Assigned exactly once, in init, and never replaced afterwards in this class.
     */
    private var jsEngine: IJSEngine
    /**
     * Fixed in init from the runtime type of the chosen engine.
     */
    val isV8Engine: Boolean

    /**
     * Re-read from the activity's container on every access rather than cached.
     */
    private val appDataSource: AppDataSource
        get() = activity.finAppletContainer.finAppDataSource

    /**
     * True only if the named class loads; any Throwable, such as a missing class or a linkage
     * error, counts as absent.
     */
    private fun hasJ2V8(): Boolean {
        val name = "com.eclipsesource.v8.V8"
        var cls: Class<*>? = null
        try {
            cls = Class.forName(name)
        } catch (e: Throwable) {
        }
        return cls != null
    }

    /**
     * Below API 23 it returns false without trying to load anything; otherwise it is true only if
     * the named class loads.
     */
    private fun hasJ2V8Debugger(): Boolean {
        val version = Build.VERSION.SDK_INT
        if (version < Build.VERSION_CODES.M) return false
        val name = "com.syvonix.lib.applet.e.g.a"
        var cls: Class<*>? = null
        try {
            cls = Class.forName(name)
        } catch (e: Throwable) {
        }
        return cls != null
    }

    fun getJsEngine(): IJSEngine {
        return jsEngine
    }

    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        context.runOnUiThread {
            jsEngine.evaluateJavascript(js, valueCallback)
        }
    }

    fun loadJsFile(path: String): String {
        return jsEngine.loadJsFile(path)
    }

    /**
     * The engine loads the service first, and only after that call returns is the runtime engine
     * notified.
     */
    fun loadService() {
        jsEngine.loadService()
        activity.finAppletContainer.appletRuntime.engine.notifyServiceLoaded()
    }

    /**
     * Only a WebView engine preloads; with a J2V8 engine this call does nothing.
     */
    fun preLoadService() {
        if (jsEngine is WebViewEngine) {
            FLog.d(TAG, "preLoadService")
            (jsEngine as WebViewEngine).preLoadService()
        }
    }

    fun loadGameService() {
        jsEngine.loadGameService()
    }

    fun loadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        jsEngine.loadPackageJs(packages, valueCallback)
    }

    /**
     * Hands the task to the engine's post; cancelTask needs the same Runnable instance to remove a
     * pending one.
     */
    fun executeTaskInService(task: Runnable) {
        jsEngine.post(task)
    }

    fun executeTaskInServiceDelay(delay: Long, task: Runnable) {
        jsEngine.postDelay(delay, task)
    }

    fun cancelTask(task: Runnable) {
        jsEngine.cancel(task)
    }

    fun isEnableAppletDebug(): Boolean {
        return jsEngine.isEnableAppletDebug()
    }

    fun setWebViewBackgroundColor(backgroundColor: Int) {
        jsEngine.setWebViewBackgroundColor(backgroundColor)
    }

    fun invoke(event: String?, params: String?, callbackId: String?) {
        jsEngine.invoke(event, params, callbackId)
    }

    override fun subscribeHandler(event: String?, params: String?) {
        // Uses view id 0 as the default target.
        subscribeHandler(event, params, 0)
    }

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?) {
        // For example, event "onShow", params {"a":1} and viewId 0 give
        // ServiceJSBridge.subscribeHandler('onShow',{"a":1},0); a null params becomes the literal
        // null.
        val msg = String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        FLog.d(TAG, msg)
        // The event sits inside single quotes, but params is inserted bare, so params must already
        // be a JavaScript literal such as JSON.
        val js = String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId)
        // Runs through loadJavaScript on the caller's thread and returns no result, unlike the
        // overload that takes a callback.
        loadJavaScript(js)
    }

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        val msg = String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId)
        FLog.d(TAG, msg)
        val js = String.format("javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId)
        // Goes through evaluateJavascript, so it is routed via runOnUiThread and the result
        // reaches valueCallback.
        evaluateJavascript(js, valueCallback)
    }

    fun loadJavaScript(js: String) {
        jsEngine.loadJavaScript(js)
    }

    init {
        if (activity.finAppletContainer.isJ2V8) {
            // The debugger engine is used only for remote-debug applets whose debugger class
            // loads; every other J2V8 case gets the async engine.
            if (appDataSource.finAppInfo.appType == "remoteDebug" && hasJ2V8Debugger()) {
                FLog.d("AppService", "jsEngine generate V8 DEBUG")

                jsEngine = J2V8DebuggerEngine(this)

            } else {
                FLog.d("AppService", "jsEngine generate J2V8AsyncEngine")
                jsEngine = J2V8AsyncEngine(this)
            }
        } else {
            val engine = WebViewEngine(this)
            jsEngine = engine
            // On the WebView path, remote debugging is started with the channel id and url from
            // the applet's debugInfo.
            if (appDataSource.finAppInfo.appType == "remoteDebug") {
                RemoteDebugManager.start(
                    engine.activity,
                    appDataSource.finAppInfo.debugInfo.channelId,
                    appDataSource.finAppInfo.debugInfo.url
                )
            }
        }
        isV8Engine = jsEngine is J2V8Engine
        // The options bundle passed to init carries only the isGame flag.
        val options = Bundle()
        options.putBoolean("isGame", activity.finAppletContainer.isGame())
        jsEngine.init(options)
    }

    /** The applet's info changed (its name or icon from the store): the service's scripts are told. */
    fun updateAppInfo(finAppInfo: com.syvonix.lib.applet.client.FinAppInfo) {
        // The info is serialized to JSON with gSon and sent with the default view id 0.
        subscribeHandler("onAppInfoUpdate", com.syvonix.lib.applet.modules.common.gSon.toJson(finAppInfo))
    }

    /**
     * Child views are removed first, then the engine is destroyed, so later calls reach a
     * destroyed engine.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        jsEngine.onDestroy()
    }
}
