/*
 * Keeps one controller per FinAppHomeActivity in a companion map and forwards game work to a
 * GameContainer that it creates lazily once the screen's apiEngine exists. Calls made before then
 * do nothing, and script evaluations hand their callback null. It also records flags for service
 * readiness and game.js injection, keeps the last game config text, and maps orientation names to
 * Activity orientation constants applied to the screen.
 */
package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.game.DeviceOrientationCallback
import com.syvonix.lib.applet.main.game.GameContainer
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.IAppService
import java.io.File
import java.util.WeakHashMap

/**
 * A mini-game, one per screen: its scripts, events and subpackage loads are handed to its
 * [GameContainer] (made once the screen's APIs are attached), which runs them in the game's web
 * view; the game APIs reach the game through it too.
 */
class GameController private constructor(val activity: FinAppHomeActivity) : IAppService {

    /** Set once the loader has made the screen's container for a game. */
    var isInitialized = false
        private set

    /**
     * Filled by container() and reused afterwards; while the screen has no apiEngine it stays null
     * and each call tries again.
     */
    private var container: GameContainer? = null

    /** The game's container; null until the screen's APIs are attached (nothing to run a script with). */
    private fun container(): GameContainer? = container ?: activity.finAppletContainer.apiEngine?.let { apis ->
        GameContainer(activity, apis).also { container = it }
    }

    /**
     * Only sets the flag; it does not create the container.
     */
    fun initialize() {
        isInitialized = true
    }

    /** The cold start: the game's frame is loaded in the container's web view, shown over the screen. */
    fun onColdStart() {
        // With no container there are no apis yet, so the whole cold start is skipped.
        val gameContainer = container() ?: return
        gameContainer.loadGameFrame()
        val view = gameContainer.getContainer()
        // The view is added only when it has no parent, so a second cold start reloads the frame
        // without adding the view twice; -1 is MATCH_PARENT for width and height.
        if (view.parent == null) {
            activity.finAppletContainer.pagesLayout.addView(view, -1, -1)
        }
    }

    /** The game's config as its service last sent it (custom_event_gameConfigUpdate). */
    var gameConfig: String? = null
        private set

    /** Set once the game's service said it is ready. */
    var isServiceReady = false
        private set

    /** Set once game.js was handed to the game's frame. */
    var isGameJsInjected = false
        private set

    /** The game's service sent its config [config] (JSON): kept, and the orientation it asks applied. */
    fun updateGameConfig(config: String) {
        // The raw text is stored before parsing, so gameConfig keeps it even when the JSON is bad;
        // parse and apply errors are logged rather than thrown, and applyGameConfig's result is
        // not used here.
        gameConfig = config
        try {
            applyGameConfig(getGSon().fromJson(config, GameConfig::class.java))
        } catch (t: Throwable) {
            FLog.e(TAG, "updateGameConfig $config", t)
        }
    }

    /** The game's service is ready (its engine or its frame says so, the first time counts). */
    fun onGameServiceReady() {
        // Later calls return here, so the container hears of readiness at most once.
        if (isServiceReady) return
        isServiceReady = true
        container()?.onGameServiceReady()
    }

    fun onGameJsInjected() {
        isGameJsInjected = true
    }

    /**
     * Applies the game's [config]: the screen turns to the orientation it asks. True when that
     * changes the screen's orientation, so the game waits for the new layout.
     */
    fun applyGameConfig(config: GameConfig): Boolean {
        // An unknown or null deviceOrientation leaves the screen as it is and returns false.
        val requested = orientationOf(config.deviceOrientation) ?: return false
        val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        activity.requestedOrientation = requested
        // Portrait is the only non-landscape value, so the left side is true when landscape was
        // asked. A portrait screen asked for landscape gives true != false, true; a landscape
        // screen asked for landscapeReverse gives true != true, false.
        return (requested != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) != landscape
    }

    /** The game's setDeviceOrientation: the screen turns to [value] ("portrait", "landscape", "landscapeReverse"). */
    internal fun setDeviceOrientation(value: String, callback: DeviceOrientationCallback) {
        val requested = orientationOf(value)
        if (requested == null) {
            callback.onFail("invalid value $value")
            return
        }
        activity.requestedOrientation = requested
        callback.onSuccess()
    }

    private fun orientationOf(value: String?): Int? = when (value) {
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        "landscapeReverse" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else -> null
    }

    /** Makes the font file [file] one the game can draw with; returns its family name (the file's name). */
    fun loadFont(file: File): String {
        // The family is the file name without extension: pixel.ttf gives pixel, and that is also
        // the name returned.
        val family = file.nameWithoutExtension
        // The font is added to document.fonts and its load is started without waiting; no callback
        // says whether it loaded.
        evaluateJavascript(
            "javascript:(function(){var f=new FontFace('$family','url(\"${file.toURI()}\")');document.fonts.add(f);f.load();})()",
            null
        )
        return family
    }

    /** Runs the subpackage [moduleName]'s entry script [file] in the game. */
    fun loadSubpackage(file: File, moduleName: String) {
        FLog.d(TAG, "loadSubpackage $moduleName from $file")
        container()?.loadJsFile(file)
    }

    /** Tells the game its load of subpackage [moduleName] (task id: the name's hash) is in [state]. */
    fun notifySubpackageState(moduleName: String, state: String) {
        // The task id is the module name's hashCode, so state and progress calls for the same
        // module always share one id.
        container()?.notifySubPackageState(moduleName.hashCode(), moduleName, state)
    }

    fun notifySubpackageProgress(moduleName: String, progress: Int, written: Int, total: Int) {
        container()?.notifySubPackageProgress(moduleName.hashCode(), moduleName, progress, written, total)
    }

    /** Sends the event [event] with [params] (JSON text) to the game. */
    fun sendEvent(event: String, params: String) {
        container()?.publishEvent(event, params)
    }

    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        // When there is no container the callback still gets null, so a caller waiting on it is
        // answered.
        container()?.evaluateJavascript(js, valueCallback) ?: valueCallback?.onReceiveValue(null)
    }

    override fun subscribeHandler(event: String?, params: String?) {
        container()?.subscribeHandler(event, params)
    }

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?) {
        container()?.subscribeHandler(event, params, viewId)
    }

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?, valueCallback: ValueCallback<String>?) {
        container()?.subscribeHandler(event, params, viewId, valueCallback) ?: valueCallback?.onReceiveValue(null)
    }

    companion object {
        private const val TAG = "GameController"

        /**
         * Keyed weakly by the activity; every access is synchronized on the map itself.
         */
        private val controllers = WeakHashMap<FinAppHomeActivity, GameController>()

        @JvmStatic
        fun getInstance(activity: FinAppHomeActivity): GameController = synchronized(controllers) {
            // getOrPut makes a controller on the first request for a screen and returns that same
            // one afterwards.
            controllers.getOrPut(activity) { GameController(activity) }
        }

        /**
         * get and obtain are other names for getInstance and return the same controller.
         */
        @JvmStatic
        fun get(activity: FinAppHomeActivity) = getInstance(activity)

        @JvmStatic
        fun obtain(activity: FinAppHomeActivity) = getInstance(activity)

        /** Drops [activity]'s controller, which holds the screen, once the screen is destroyed. */
        @JvmStatic
        fun release(activity: FinAppHomeActivity) = synchronized(controllers) { controllers.remove(activity) }
    }
}
