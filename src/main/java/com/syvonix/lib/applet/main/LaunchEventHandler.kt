/*
 * Launch counterpart of ApiEventHandler: it sends the event through the engine's invokeEvent and
 * tells the event queue whether to wait for a signal or handle the next event.
 */
package com.syvonix.lib.applet.main

class LaunchEventHandler internal constructor(private val launch: AppLaunchTask) : LaunchEvents.EventHandler {
    override fun handle(finAppletApiEvent: LaunchEvents.ApiEvent): LaunchEvents.EventHandler.EventResult {
        val apiEngine = launch.container.apiEngine
        if (apiEngine?.invokeEvent(finAppletApiEvent.eventName, launch.params, launch.flag, launch.callback,
                launch.container.apiContext) == true) {
            // Same rule as for API events: a handled navigateBack continues, and any other handled
            // event waits.
            return if (launch.eventName == "navigateBack") {
                LaunchEvents.EventHandler.EventResult.HANDLE_NEXT_EVENT
            } else {
                LaunchEvents.EventHandler.EventResult.WAIT_FOR_SIGNAL
            }
        }
        return if (launch.eventName == "appLaunch") {
            // appLaunch 事件未处理时也要等待信号
            LaunchEvents.EventHandler.EventResult.WAIT_FOR_SIGNAL
        } else {
            LaunchEvents.EventHandler.EventResult.HANDLE_NEXT_EVENT
        }
    }
}
