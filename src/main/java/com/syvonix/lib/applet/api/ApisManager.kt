package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * Issue 5's hand-over type for the applet's API manager (the SDK's own APIs come with issue 6): it
 * runs the host's extension APIs that the home screen holds, by name.
 */
open class ApisManager(
    val activity: FinAppHomeActivity,
    val listener: OnEventListener,
    val appConfig: AppConfig
) {
    private val apis = linkedMapOf<String, IApi>()

    fun registerApis() {
        apis.putAll(activity.extensionApis)
    }

    /** Runs the API [name] with [params] (JSON text); false when no API has that name. */
    fun invokeApi(callback: ICallback, name: String, params: String, appContext: FinAppContext): Boolean {
        val api = apis[name] ?: return false
        api.invoke(name, JSONObject(params.ifEmpty { "{}" }), callback)
        return true
    }

    /** An event is an API call that may start a page; [isLaunch] is not used by extension APIs. */
    fun invokeEvent(name: String, params: String, isLaunch: Boolean, callback: ICallback, appContext: FinAppContext): Boolean =
        invokeApi(callback, name, params, appContext)

    /** The page path of an applet url: its part before "?" without ".html". */
    fun urlToPath(url: String): String? = url.substringBefore('?').removeSuffix(".html").ifEmpty { null }

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {
        apis.clear()
    }

    fun onNewIntent(intent: Intent?) {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
