/*
 * A single-method callback through which launch states report load events; info is null when left
 * out.
 */
package com.syvonix.lib.applet.main.event

/**
 * Receives the load events the launch states report (info fetch, download, unzip), with whether
 * the event advances the load state and any extra values such as "packageSize".
 */
interface AppletEventCallback {

    fun sendEvent(eventName: String, notifyState: Boolean, info: Map<String, Any?>? = null)
}
