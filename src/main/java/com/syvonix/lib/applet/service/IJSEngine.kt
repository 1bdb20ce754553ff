/*
 * Contract for the script engine behind AppService, which creates WebViewEngine or a J2V8 engine
 * and calls init right after construction. It also calls onDestroy when its view detaches. Besides
 * loading scripts and services, it schedules Runnables through post, postDelay and cancel.
 */
package com.syvonix.lib.applet.service

import android.os.Bundle
import android.webkit.ValueCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.rest.model.Package

/**
 * Service js接口
 */
interface IJSEngine : IBridge {

    fun post(task: Runnable)

    fun postDelay(delayMillis: Long, task: Runnable)

    fun cancel(task: Runnable)

    fun init(params: Bundle)

    fun getEngineId(): String?

    fun isEnableAppletDebug(): Boolean

    fun loadJavaScript(js: String)

    fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?)

    fun setWebViewBackgroundColor(backgroundColor: Int)

    fun loadPackageJs(packageJs: List<Package>, valueCallback: ValueCallback<String>)

    fun loadJavaScript(js: String, url: String)

    fun loadService()

    fun preLoadService()

    fun onGameServiceReady()

    fun onGameConfigUpdate(config: String?)

    fun loadGameService()

    fun loadJsFile(assetName: String): String

    fun onDestroy()
}
