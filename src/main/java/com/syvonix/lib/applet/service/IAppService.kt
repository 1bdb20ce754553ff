/*
 * Declares how native code reaches service scripts: evaluating JavaScript with an optional result
 * callback, and firing subscribed events with optional view ids.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

interface IAppService {

    fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?)

    fun subscribeHandler(event: String?, params: String?)

    fun subscribeHandler(event: String?, params: String?, viewId: Int?)

    fun subscribeHandler(event: String?, params: String?, viewId: Int?, valueCallback: ValueCallback<String>?)
}
