/*
 * Base class a plug-in extends to take page events; ExtFinEventHelper registers it in
 * CustomEventHelper.handlers, whose handle calls customInvoke.
 */
package com.syvonix.lib.applet.sdk.event.handler

/**
 * A plug-in's handler of page events the SDK passes on (for example the native map's insert,
 * update and remove): [invoke] takes the event with its JSON params and answers through the
 * [FinEventHandler] it is given; [customInvoke] takes the SDK's own requests (nothing by default).
 */
abstract class ExtFinEventHandler {

    abstract fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler?)

    /**
     * Empty by default, so a plug-in need override only invoke.
     */
    open fun customInvoke(event: String, params: Any?, eventHandler: FinEventHandler?) {
    }
}
