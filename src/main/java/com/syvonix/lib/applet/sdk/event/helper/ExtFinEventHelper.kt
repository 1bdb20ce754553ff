/*
 * Plug-ins' entry point: adds and removes their handlers in CustomEventHelper's shared list, and
 * pushes events into the running applet through the screen EventHelper last registered.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import org.json.JSONObject

/**
 * The plug-ins' side of the SDK's event handlers: a plug-in registers its [ExtFinEventHandler]
 * (for example the native map's, which the page's map layer hands its map events to) and sends
 * its own events to the running applet's page or service (the screen [EventHelper] holds).
 */
object ExtFinEventHelper {

    private const val TAG = "ExtFinEventHelper"

    /** Adds [handler] to the plug-ins' handlers ([CustomEventHelper.handlers]) the page's map events go to. */
    fun registerEventHandler(handler: ExtFinEventHandler) {
        // The contains check keeps a handler from being listed twice, so handle reaches it once
        // per event.
        if (!CustomEventHelper.handlers.contains(handler)) CustomEventHelper.handlers.add(handler)
    }

    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        // Removing a handler that was never added does nothing.
        CustomEventHelper.handlers.remove(handler)
    }

    /** Sends [event] to the scripts of the applet's current page ([viewIds]: the components it concerns). */
    fun notifyPageSubscribeHandler(event: String, params: String, viewId: Int?, extra: JSONObject, viewIds: JSONObject) {
        FLog.d(TAG, "page event $extra $viewIds at $viewId")
        // Each step is null-safe: with no live screen, current page or pageCore the event is
        // dropped; viewId and viewIds reach only the log.
        EventHelper.activity()?.getCurrentPage()?.pageCore?.subscribeHandler(event, params)
    }

    /** Sends [event] to the applet's service, for the page [viewId] (0: the service). */
    fun notifyServiceSubscribeHandler(event: String, params: String, viewId: Int, extra: JSONObject) {
        FLog.d(TAG, "service event $extra")
        EventHelper.activity()?.notifyServiceSubscribeHandler(event, params, viewId)
    }
}
