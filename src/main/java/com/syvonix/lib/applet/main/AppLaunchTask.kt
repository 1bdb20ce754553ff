/*
 * Launch counterpart of ApiInvokeTask: queues an event that goes through the engine's invokeEvent
 * by way of LaunchEventHandler and LaunchResultCallback, and it carries an extra flag.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.getStringValue
import com.syvonix.lib.applet.modules.ext.toNonNullString

internal class AppLaunchTask(
    val container: FinAppletContainer,
    val eventName: String,
    val params: String,
    val flag: Boolean,
    val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        val evt = LaunchEvents.ApiEvent(
            eventName.toNonNullString(),
            container.apiEngine?.urlToPath(params.getStringValue("url", "")).toNonNullString(),
            eventName == "appLaunch",
            false,
            LaunchEventHandler(this)
        )
        container.addApiEvent(evt, LaunchResultCallback(this))
    }
}
