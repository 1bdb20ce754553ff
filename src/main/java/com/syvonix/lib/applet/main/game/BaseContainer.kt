/*
 * Abstract base for a game container. Subclasses supply the view, script loading, event publishing
 * and subpackage reporting that GameController forwards to. They also implement IAppService for
 * script evaluation and subscriptions.
 */
package com.syvonix.lib.applet.main.game

import android.graphics.Bitmap
import android.view.ViewGroup
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.service.IAppService
import java.io.File

/**
 * What runs a mini-game on its screen [activity]: the view it shows in ([getContainer]), its game
 * frame and scripts, the events sent to it and the state of its subpackage loads; [gameController]
 * is the screen's game.
 */
internal abstract class BaseContainer(val activity: FinAppHomeActivity) : IAppService {

    /**
     * Looked up on every access through GameController.get, which makes the screen's controller if
     * none is registered, so it is never null.
     */
    protected val gameController: GameController
        get() = GameController.get(activity)

    abstract fun getContainer(): ViewGroup

    /** Loads the framework's game frame into the game's web view and shows it. */
    abstract fun loadGameFrame()

    /** Runs the script file [jsFile] in the game. */
    abstract fun loadJsFile(jsFile: File)

    /** The game's service is ready: its config is applied and its game.js run. */
    abstract fun onGameServiceReady()

    /** Hands [onGet] the applet's avatar (null when it has none or it can't be had). */
    abstract fun loadAppAvatar(flag: Boolean, onGet: (Bitmap?) -> Unit)

    /** Sends the event [event] with [params] (JSON text) to the game. */
    abstract fun publishEvent(event: String, params: String)

    abstract fun isWebViewAttached(): Boolean

    /** Tells the game that its subpackage load [taskId] ([moduleName]'s) is in [state]. */
    abstract fun notifySubPackageState(taskId: Int, moduleName: String, state: String)

    /** Tells the game how far its subpackage load [taskId] ([moduleName]'s) has come. */
    abstract fun notifySubPackageProgress(
        taskId: Int,
        moduleName: String,
        progress: Int,
        totalBytesWritten: Int,
        totalBytesExpectedToWrite: Int
    )
}
