/*
 * One shared list of plug-in handlers, and a broadcast of custom events to all of them.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.modules.event.callback.CustomEventCallback
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The plug-ins' event handlers ([handlers], which a plug-in adds its [ExtFinEventHandler] to) and
 * the SDK's custom events for them: [handle] asks each handler, which answers through the
 * [FinEventHandler] it is given.
 */
object CustomEventHelper {

    /**
     * Copy-on-write, so registering or removing during handle is allowed; each loop walks the list
     * as it stood when the loop began.
     */
    val handlers = CopyOnWriteArrayList<ExtFinEventHandler>()

    /** Hands the custom event [callback] (its event and param) to every plug-in handler. */
    fun handle(event: String, param: Any?, handler: FinEventHandler, callback: CustomEventCallback) {
        // The event name always comes from callback; param is used only when callback.param is
        // null.
        handlers.forEach { it.customInvoke(callback.event, callback.param ?: param, handler) }
    }
}
