/*
 * An extension on AppletStateController that only logs the package scripts' injection with the
 * controller's current state; it changes nothing.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.main.state.AppletStateController
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The service's package scripts (the packages of the page it starts on) have been handed to its
 * engine: recorded in the launch's log, in the state the launch is in.
 */
internal fun AppletStateController.onPackageJssInjected() {
    FLog.d("AppletStateController", "package scripts injected in state ${getState()}")
}
