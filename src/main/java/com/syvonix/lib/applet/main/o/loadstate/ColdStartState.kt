/*
 * On start, posts a task to the main thread that tells the game controller about a cold start and
 * then reports "cold_start" to the state machine.
 */
package com.syvonix.lib.applet.main.o.loadstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.utils.MainThreadHandler

internal class ColdStartState(activity: FinAppHomeActivity) : BaseState(activity) {
    override fun start() {
        super.start()
        MainThreadHandler.getHandler().post {
            GameController.getInstance(activity).onColdStart()
            stateMachine.onStart(
                "cold_start", ""
            )
        }
    }
}
