/*
 * Carries a custom event's name and parameter from the SDK to the plug-ins. The constructor is
 * private, so instances are only made through create.
 */
package com.syvonix.lib.applet.modules.event.callback

/**
 * A custom event the SDK asks the plug-ins ([event] with its [param]), as
 * [com.syvonix.lib.applet.sdk.event.helper.CustomEventHelper.handle] hands it on.
 */
class CustomEventCallback private constructor(val event: String, val param: Any?) {

    companion object {
        fun create(event: String, param: Any?): CustomEventCallback = CustomEventCallback(event, param)
    }
}
