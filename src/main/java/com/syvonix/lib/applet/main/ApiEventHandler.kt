/*
 * Handles a queued API event by running the task's API through the container's API engine, then
 * tells the event queue whether to wait or move on.
 */
package com.syvonix.lib.applet.main

class ApiEventHandler internal constructor(private val task: ApiInvokeTask) : LaunchEvents.EventHandler {
    override fun handle(finAppletApiEvent: LaunchEvents.ApiEvent): LaunchEvents.EventHandler.EventResult {
        val apiEngine = task.container.apiEngine
        if (apiEngine?.invokeApi(task.callback, finAppletApiEvent.eventName, task.params, task.container.apiContext) == true) {
            // A handled navigateBack lets the queue continue at once; any other handled API makes
            // it wait for a signal.
            return if (task.eventName == "navigateBack") {
                LaunchEvents.EventHandler.EventResult.HANDLE_NEXT_EVENT
            } else {
                LaunchEvents.EventHandler.EventResult.WAIT_FOR_SIGNAL
            }
        }
        return LaunchEvents.EventHandler.EventResult.HANDLE_NEXT_EVENT
    }
}
