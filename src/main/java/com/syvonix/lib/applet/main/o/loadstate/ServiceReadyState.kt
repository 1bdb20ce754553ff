/*
 * When the service reports ready, logs the event and initializes app config from the given string
 * only if the config state is not yet initialized. It then notifies the listener and makes the
 * service WebView background transparent.
 */
package com.syvonix.lib.applet.main.o.loadstate

import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.event.onFinAppletEvent

internal class ServiceReadyState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val config: String?
) : BaseState(activity) {

    private fun handleServiceReady() {
        appletHandler.onFinAppletEvent("on_service_ready", report = false)

        if (!container.loadState.configState.isInitialized) {
            appConfig.initConfig(activity, config)
        }

        eventListener.onServiceReady()

        appService.setWebViewBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent))
    }

    override fun start() {
        super.start()
        handleServiceReady()
    }
}
