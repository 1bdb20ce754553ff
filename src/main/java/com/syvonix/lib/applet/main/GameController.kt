package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.service.IAppService
import java.util.WeakHashMap

/**
 * A mini-game's service, one per screen: games run their scripts in issue 6's game container, so
 * until then the game is set up and started but scripts and events sent to it are not run.
 */
class GameController private constructor(val activity: FinAppHomeActivity) : IAppService {

    /** Set once the loader has made the screen's container for a game. */
    var isInitialized = false
        private set

    fun initialize() {
        isInitialized = true
    }

    /** The cold start's hand-over to the game; the game's scripts come with issue 6. */
    fun onColdStart() {}

    /** The game's config as its service last sent it (custom_event_gameConfigUpdate). */
    var gameConfig: String? = null
        private set

    /** Set once the game's service said it is ready. */
    var isServiceReady = false
        private set

    fun updateGameConfig(config: String) {
        gameConfig = config
    }

    fun onGameServiceReady() {
        isServiceReady = true
    }

    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        valueCallback?.onReceiveValue(null)
    }

    override fun subscribeHandler(event: String?, params: String?) {}

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?) {}

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        valueCallback?.onReceiveValue(null)
    }

    companion object {
        private val controllers = WeakHashMap<FinAppHomeActivity, GameController>()

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): GameController = synchronized(controllers) {
            controllers.getOrPut(activity) { GameController(activity) }
        }

        @JvmStatic
        fun get(activity: FinAppHomeActivity) = getInstance(activity)

        @JvmStatic
        fun obtain(activity: FinAppHomeActivity) = getInstance(activity)
    }
}
