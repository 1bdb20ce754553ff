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
import com.syvonix.stubs.live.LiveStreamPlayer
import org.json.JSONObject

/**
 * A page's live players, by nativeViewId: each is a view over the page driving a live-stream
 * player; the applet's tasks (invokeLivePlayerTask, invokeNativeViewTask) run on them.
 */
class LivePlayerContainer(private val context: Context) {

    /** The page's live-player views by nativeViewId. */
    val livePlayerViews = HashMap<String, View>()

    /** Makes the live player [nativeViewId] with its [data] (src, muted, autoplay). */
    fun createView(nativeViewId: String, data: JsonObject?): LivePlayerView =
        LivePlayerView(context).also {
            it.update(data)
            livePlayerViews[nativeViewId] = it
        }

    fun removeView(nativeViewId: String) {
        (livePlayerViews.remove(nativeViewId) as? LivePlayerView)?.player?.stopPlay()
    }

    /** Runs the task [json] ({nativeViewId, eventName, data}) on its player; [callback] gets the player's state. */
    fun invokeTask(json: String, callback: ICallback) {
        val params = gSon.fromJson(json, InvokeNativeViewTaskParams::class.java)
        val view = livePlayerViews[params.nativeViewId] as? LivePlayerView
            ?: return callback.onFail(JSONObject().put("errMsg", "live-player ${params.nativeViewId} not found"))
        val result = view.runTask(params.eventName, params.data)
        if (result == null) callback.onFail(JSONObject().put("errMsg", "unknown task ${params.eventName}"))
        else callback.onSuccess(JSONObject(result))
    }

    /** A live player's view: the live-stream player draws into the surface it is handed. */
    class LivePlayerView(context: Context) : FrameLayout(context), IRendererView {

        val player = LiveStreamPlayer()

        /** Takes [data]'s src and muted; autoplay starts playing. */
        fun update(data: JsonObject?) {
            data ?: return
            data.get("src")?.takeIf { !it.isJsonNull }?.let { player.url = it.asString }
            data.get("muted")?.takeIf { !it.isJsonNull }?.let { player.muted = it.asBoolean }
            if (data.get("autoplay")?.takeIf { !it.isJsonNull }?.asBoolean == true) player.startPlay(player.url)
        }

        /** Runs task [name]; the player's state after it, null for a task it doesn't know. */
        fun runTask(name: String?, data: JsonObject?): Map<String, Any?>? {
            when (name) {
                "play" -> player.startPlay(data?.get("src")?.takeIf { !it.isJsonNull }?.asString ?: player.url)
                "stop" -> player.stopPlay()
                "pause" -> player.pause()
                "resume" -> player.resume()
                "mute" -> player.muted = data?.get("muted")?.takeIf { !it.isJsonNull }?.asBoolean ?: true
                else -> return null
            }
            return player.report()
        }

        override fun setSurface(surface: Surface) {
            player.surface = surface
        }

        override fun destroySurface(surface: Surface) {
            if (player.surface === surface) player.surface = null
        }
    }
}
