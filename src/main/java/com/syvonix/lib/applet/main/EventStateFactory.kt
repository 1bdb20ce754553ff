/*
 * Singleton factory that creates a new LaunchEvents.EventState on each call.
 */
package com.syvonix.lib.applet.main

internal object EventStateFactory : () -> LaunchEvents.EventState {
    override fun invoke() = LaunchEvents.EventState()
}
