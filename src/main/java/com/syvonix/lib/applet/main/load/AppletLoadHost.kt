/*
 * Declares what the loading code needs from its host: the state controller, downloader, service
 * and event callback, lifecycle hooks, flags for loading, splash and foreground, event and error
 * reporting, opening and closing applets, forwarding of intents and results, and JavaScript
 * evaluation. AppletLoadEntry reads appletLoader and appletStore through it and calls
 * setLoadState, setSplashVisible and setForeground.
 */
package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.appinfo.AppletDownloader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AppletStateController
import com.syvonix.lib.applet.service.AppService

interface AppletLoadHost : OnEventListener {

    val appletLoader: AppletStateController

    val appletStore: AppletDownloader

    val appService: AppService

    val eventCallback: AppletEventCallback

    /**
     * Takes a block that receives the host and an optional fallback that defaults to null.
     */
    fun runIfInitialized(withService: (AppletLoadHost) -> Unit, otherwise: (() -> Unit)? = null)

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()

    fun isBusy(): Boolean

    fun isActive(): Boolean

    fun isLoadingFinished(): Boolean

    fun setForeground(isForeground: Boolean)

    fun isAppletRunning(appInfo: FinAppInfo): Boolean

    /**
     * On reset, AppletLoadEntry passes false for both flags.
     */
    fun setLoadState(isLoading: Boolean, newInstance: Boolean)

    fun setSplashVisible(visible: Boolean)

    fun setStatus(status: String?, value: Boolean)

    /**
     * With these defaults, callers may pass only the event name: time is read from the clock at
     * call time, apiInvoke is false, and data and extra are null.
     */
    fun onFinAppletEvent(event: String, data: String? = null, time: Long = System.currentTimeMillis(), apiInvoke: Boolean = false, extra: Map<String, Any?>? = null)

    fun notifyAppletState(exitApplet: Boolean, state: String)

    fun reportError(isError: Boolean, code: Int, url: String, message: String)

    fun reportResult(isError: Boolean, code: Int, url: String, message: String)

    fun setApplet(applet: FinApplet)

    fun openApplet(appInfo: FinAppInfo)

    fun close()

    fun onNewIntent(intent: Intent?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)

    fun sendEvent(event: String, value: String?)

    fun evaluateJs(js: String?, event: String?, webViewId: Int, callback: ValueCallback<String>?)
}
