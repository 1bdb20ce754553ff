/*
 * Result callback for an ApiInvokeTask event: it runs the task's API through the container's API
 * engine, and does nothing when no engine is set.
 */
package com.syvonix.lib.applet.main

internal class ApiResultCallback(private val task: ApiInvokeTask) : (Boolean) -> Unit {
    override fun invoke(hasSubscriber: Boolean) {
        val apiEngine = task.container.apiEngine
        apiEngine?.invokeApi(
            task.callback,
            task.eventName,
            task.params,
            task.container.apiContext
        )
    }
}
