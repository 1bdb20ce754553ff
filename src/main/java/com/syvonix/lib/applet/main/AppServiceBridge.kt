package com.syvonix.lib.applet.main

/**
 * Sends the events of a screen's native parts (its players, its sensors) to the applet's service,
 * as the loader sends its own.
 */
class AppServiceBridge private constructor(private val activity: FinAppHomeActivity) {

    /** The service's subscribeHandler gets [event] with [params] (JSON text). */
    fun sendToService(event: String, params: String) {
        activity.notifyServiceSubscribeHandler(event, params, 0)
    }

    companion object {
        @JvmStatic
        fun get(activity: FinAppHomeActivity) = AppServiceBridge(activity)
    }
}
