/*
 * Bridges sendEvent to onEvent and passes notifyState as onEvent's success flag, so an implementer
 * only writes onEvent.
 */
package com.syvonix.lib.applet.main.event

/**
 * The loader's side of [AppletEventCallback]: every event sent reaches [onEvent].
 */
interface IFinAppletEventCallback : AppletEventCallback {

    fun onEvent(eventName: String, success: Boolean, info: Map<String, Any?>?)

    override fun sendEvent(eventName: String, notifyState: Boolean, info: Map<String, Any?>?) =
        onEvent(eventName, notifyState, info)
}
