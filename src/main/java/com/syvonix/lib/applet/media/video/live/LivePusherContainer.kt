/*
 * Keeps one page's live-pusher views in a map keyed by nativeViewId. createView builds a view,
 * applies its start data and registers it. invokeTask parses a task, finds the view by id, runs
 * the task on its pusher and answers the callback with the pusher's report or an error message.
 * removeView takes the view out and stops its pusher. Each view gets its preview surface through
 * the IRendererView calls and passes it to the pusher.
 */
package com.syvonix.lib.applet.media.video.live

import android.content.Context
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.stubs.live.LiveStreamPusher
import org.json.JSONObject

/**
 * A page's live pushers, by nativeViewId: each is a view over the page driving a live-stream
 * pusher; the applet's tasks (invokeLivePusherTask, invokeNativeViewTask) run on them.
 */
class LivePusherContainer(private val context: Context) {

    /** The page's live-pusher views by nativeViewId. */
    val livePusherViews = HashMap<String, View>()

    /** Makes the live pusher [nativeViewId] with its [data] (url, muted, autopush). */
    fun createView(nativeViewId: String, data: JsonObject?): LivePusherView =
        LivePusherView(context).also {
            // The data is applied before the view is put in the map, so autopush starts pushing
            // before any task can reach the view.
            it.update(data)
            // A repeated nativeViewId replaces the earlier entry.
            livePusherViews[nativeViewId] = it
        }

    /**
     * An id that is not in the map does nothing. An entry that is not a LivePusherView is removed
     * without any stop call.
     */
    fun removeView(nativeViewId: String) {
        (livePusherViews.remove(nativeViewId) as? LivePusherView)?.pusher?.stopPush()
    }

    /** Runs the task [json] ({nativeViewId, eventName, data}) on its pusher; [callback] gets the pusher's state. */
    fun invokeTask(json: String, callback: ICallback) {
        // The shared gSon parses the whole task, so nativeViewId, eventName and data all come from
        // this one JSON string.
        val params = gSon.fromJson(json, InvokeNativeViewTaskParams::class.java)
        // A missing id, or an entry of another view type, fails with "live-pusher <id> not found"
        // and returns at once.
        val view = livePusherViews[params.nativeViewId] as? LivePusherView
            ?: return callback.onFail(JSONObject().put("errMsg", "live-pusher ${params.nativeViewId} not found"))
        // runTask returns null only for an unknown name. For example, eventName "zoom" fails with
        // "unknown task zoom".
        val result = view.runTask(params.eventName, params.data)
        if (result == null) callback.onFail(JSONObject().put("errMsg", "unknown task ${params.eventName}"))
        else callback.onSuccess(JSONObject(result))
    }

    /** A live pusher's view: the live-stream pusher previews into the surface it is handed. */
    class LivePusherView(context: Context) : FrameLayout(context), IRendererView {

        val pusher = LiveStreamPusher()

        /** Takes [data]'s url and muted; autopush starts pushing. */
        fun update(data: JsonObject?) {
            // Null data leaves the pusher as it was.
            data ?: return
            // A JSON null counts as absent, so a missing or null url or muted keeps the pusher's
            // current value.
            data.get("url")?.takeIf { !it.isJsonNull }?.let { pusher.url = it.asString }
            data.get("muted")?.takeIf { !it.isJsonNull }?.let { pusher.muted = it.asBoolean }
            // Starts only when autopush is explicitly true, using the url just set or, if none
            // came, the url the pusher already had.
            if (data.get("autopush")?.takeIf { !it.isJsonNull }?.asBoolean == true) pusher.startPush(pusher.url)
        }

        /** Runs task [name]; the pusher's state after it, null for a task it doesn't know. */
        fun runTask(name: String?, data: JsonObject?): Map<String, Any?>? {
            // "start" pushes to data's url, or to the pusher's own url if data has none. "mute"
            // with no muted flag sets muted to true.
            when (name) {
                "start" -> pusher.startPush(data?.get("url")?.takeIf { !it.isJsonNull }?.asString ?: pusher.url)
                "stop" -> pusher.stopPush()
                "pause" -> pusher.pausePush()
                "resume" -> pusher.resumePush()
                "switchCamera" -> pusher.switchCamera()
                "mute" -> pusher.muted = data?.get("muted")?.takeIf { !it.isJsonNull }?.asBoolean ?: true
                else -> return null
            }
            // Every known task answers with the pusher's report taken after the task has run.
            return pusher.report()
        }

        override fun setSurface(surface: Surface) {
            pusher.surface = surface
        }

        override fun destroySurface(surface: Surface) {
            // Clears only when the destroyed surface is the one the pusher holds, so a late
            // destroy of an old surface cannot wipe a newer one.
            if (pusher.surface === surface) pusher.surface = null
        }
    }
}
