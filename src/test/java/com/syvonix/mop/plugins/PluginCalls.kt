/*
 * Helpers the plug-in tests share to drive the service's bridge and wait for what comes back. send
 * hands a call to the bridge under a fresh id. read, script and recorderEvents search the scripts
 * that RecordingWebView collected. waitFor polls by running the main looper while work on other
 * threads goes on.
 */
package com.syvonix.mop.plugins

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The plug-in tests' calls through the service's bridge, their answers and the engine's events
 * read from every script the service evaluated ([RecordingWebView] must shadow the web view).
 */
object PluginCalls {

    /**
     * The counter is incremented before each use, so the first id is 7001. It lives in the object,
     * so ids keep rising across tests in one run.
     */
    private var ids = 7000

    /** Calls the API [name] with [params] as ServiceJSBridge.invoke does; returns the callback id. */
    fun send(screen: FinAppHomeActivity, name: String, params: String): String {
        val id = (++ids).toString()
        AppletRun.bridge(AppletRun.serviceView(screen)).invokeHandler(name, params, id)
        return id
    }

    /** The answer (the JSON the callback gets) of call [id], once the engine has it. */
    fun read(id: String): String = script { it.contains("($id,") }.substringAfter("($id,").removeSuffix(")")

    /** The first evaluated script that [match]es, waiting up to 10 s for it. */
    fun script(match: (String) -> Boolean): String {
        var found: String? = null
        // found is set inside the waited condition, so once waitFor returns it holds the first
        // match.
        waitFor { found = RecordingWebView.scripts.firstOrNull(match); found != null }
        return found!!
    }

    /** The params of each `onRecorderManager` event the service got so far whose method is [method]. */
    fun recorderEvents(method: String): List<String> = RecordingWebView.scripts
        .filter { it.contains("subscribeHandler('onRecorderManager',") && it.contains("\"method\":\"$method\"") }
        .map { it.substringAfter("'onRecorderManager',").substringBeforeLast(",") }

    /** Presses [button] of the scope dialog that the call just made shows. */
    fun pressScopeButton(before: Dialog?, button: Int) {
        // before is the latest dialog captured ahead of the call, so only a newer dialog that is
        // showing counts.
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        ShadowDialog.getLatestDialog().findViewById<View>(button)!!.performClick()
    }

    /** Waits up to 10 s for [condition], running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; evaluated: ${RecordingWebView.scripts.takeLast(5)}" }
            // Each round moves both the main looper's clock and real time on, so posted
            // main-thread work and work on other threads can both progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
