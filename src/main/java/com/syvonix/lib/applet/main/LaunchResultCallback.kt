/*
 * Result callback for an AppLaunchTask event: it sends the event, with its params and flag,
 * through the container's API engine when one is set.
 */
package com.syvonix.lib.applet.main

internal class LaunchResultCallback(private val launch: AppLaunchTask) : (Boolean) -> Unit {
    override fun invoke(hasSubscriber: Boolean) {
        val apiEngine = launch.container.apiEngine
        apiEngine?.invokeEvent(launch.eventName, launch.params, launch.flag, launch.callback,
                launch.container.apiContext)
    }
}
