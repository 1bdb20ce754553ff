package com.syvonix.lib.applet.main

/**
 * Sends events to the service of the applet screen [activity] (its "subscribeHandler").
 */
class EventSender private constructor(private val activity: FinAppHomeActivity) {

    /** Sends [event] with [params] (JSON text) to the service. */
    fun sendEvent(event: String, params: String) {
        activity.subscribeHandler(event, params, 0, null)
    }

    companion object {
        fun create(activity: FinAppHomeActivity): EventSender = EventSender(activity)
    }
}
