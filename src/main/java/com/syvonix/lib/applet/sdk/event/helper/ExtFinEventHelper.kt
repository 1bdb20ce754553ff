package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Where plug-ins' page-event handlers ([ExtFinEventHandler], for example the native map's) are
 * registered: the SDK hands them the page's events ([invoke]) and its own requests
 * ([customInvoke]), and the plug-ins send their events to the running applet's page or service
 * (the screen [EventHelper] holds).
 */
object ExtFinEventHelper {

    private const val TAG = "ExtFinEventHelper"

    private val handlers = CopyOnWriteArrayList<ExtFinEventHandler>()

    fun registerEventHandler(handler: ExtFinEventHandler) {
        if (!handlers.contains(handler)) handlers.add(handler)
    }

    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        handlers.remove(handler)
    }

    /** Hands the page's [event] to every registered handler; each answers [eventHandler] for the events it serves. */
    fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler) {
        handlers.forEach { it.invoke(event, params, callbackId, eventHandler) }
    }

    /** Hands the SDK's own request [event] to every registered handler. */
    fun customInvoke(event: String, params: Any?, eventHandler: FinEventHandler?) {
        handlers.forEach { it.customInvoke(event, params, eventHandler) }
    }

    /** Sends [event] to the scripts of the applet's current page ([viewIds]: the components it concerns). */
    fun notifyPageSubscribeHandler(event: String, params: String, viewId: Int?, extra: JSONObject, viewIds: JSONObject) {
        FLog.d(TAG, "page event $extra $viewIds at $viewId")
        EventHelper.activity()?.getCurrentPage()?.pageCore?.subscribeHandler(event, params)
    }

    /** Sends [event] to the applet's service, for the page [viewId] (0: the service). */
    fun notifyServiceSubscribeHandler(event: String, params: String, viewId: Int, extra: JSONObject) {
        FLog.d(TAG, "service event $extra")
        EventHelper.activity()?.notifyServiceSubscribeHandler(event, params, viewId)
    }
}
