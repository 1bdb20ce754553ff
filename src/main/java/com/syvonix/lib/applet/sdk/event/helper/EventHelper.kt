package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import java.lang.ref.WeakReference

/**
 * The SDK's event helper: the applet screen that events for the running applet are delivered to is
 * registered here when the applet starts.
 */
object EventHelper {

    private var activity: WeakReference<FinAppHomeActivity>? = null

    /** Makes [activity] the screen that receives the applet's events, until another registers. */
    fun registerEvent(activity: FinAppHomeActivity) {
        this.activity = WeakReference(activity)
    }

    /** The screen registered last, while it lives. */
    fun activity(): FinAppHomeActivity? = activity?.get()

    /** Hands [event]'s [parameter] (what its [data] was read into) to [handler], for the event's callback. */
    fun handle(event: String, data: String, callbackId: String?, handler: FinEventHandler, parameter: Any?) {
        handler.invoke(event, callbackId, parameter)
    }
}
