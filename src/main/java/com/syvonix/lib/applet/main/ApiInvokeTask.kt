/*
 * Turns an API call into a task that, when run, queues an ApiEvent on the container. The event is
 * paired with an ApiEventHandler and an ApiResultCallback, and both read back this task's
 * container, name, params and callback.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.getStringValue
import com.syvonix.lib.applet.modules.ext.toNonNullString

internal class ApiInvokeTask(
    val container: FinAppletContainer,
    val eventName: String,
    val params: String,
    val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        val evt = LaunchEvents.ApiEvent(
            eventName.toNonNullString(),
            container.apiEngine?.urlToPath(params.getStringValue("url", "")).toNonNullString(),
            false,
            false,
            ApiEventHandler(this)
        )
        container.addApiEvent(evt, ApiResultCallback(this))
    }
}
