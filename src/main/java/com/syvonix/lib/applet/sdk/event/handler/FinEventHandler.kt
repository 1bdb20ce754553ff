/*
 * Callback a plug-in's handler is given for its replies; both methods have defaults, so an
 * implementer overrides only what it needs.
 */
package com.syvonix.lib.applet.sdk.event.handler

/**
 * The side that hands an event to a plug-in's handler and takes its answers: [invoke] gets the
 * result (or failure message) for the event's callback, [customInvoke] answers the handler's own
 * questions and notices (for example a map's surface or a hide change). Both do nothing by default.
 */
interface FinEventHandler {

    fun invoke(event: String, callbackId: String?, data: Any?) {
    }

    fun customInvoke(event: String, param: Any?): Any? = null
}
