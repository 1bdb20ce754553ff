/*
 * Bridges applet calls for in-page audio playback to an InnerAudioContextManager, and holds two
 * global audio options. invoke sends "innerAudio" to dispatchMethod, which picks a handler by the
 * "method" field, and sends "setInnerAudioOption" to setOption. Each per-audio handler checks
 * innerAudioContextId (and, for create, play and seek, a non-empty data object), then defaults or
 * clamps the values. It then calls the manager keyed by that id and reports success. The manager
 * is built lazily on first use and is given this object, whose two option flags are readable
 * through the getters.
 */
package com.syvonix.lib.applet.api.camera

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isJsonObjectEmpty
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class InnerAudioContextApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Both options default to on. setOption falls back to these when a key is absent, so sending
     * an empty options object restores them.
     */
    companion object {
        private const val DEFAULT_SPEAKER_ON = true
        private const val DEFAULT_MIX_WITH_OTHER = true
    }

    // Kept separately so that shutdown can tell whether the manager was ever created
    private val managerLazy = lazy { InnerAudioContextManager(this, activity) }
    private val manager by managerLazy
    private val appContext = activity.appContext
    /**
     * Changed only by setOption and read through isSpeakerOn and isMixWithOther.
     */
    private var speakerOn = DEFAULT_SPEAKER_ON
    private var mixWithOther = DEFAULT_MIX_WITH_OTHER

    override fun apis(): Array<String> {
        return arrayOf(
            "innerAudio",
            "setInnerAudioOption"
        )
    }

    fun isMixWithOther(): Boolean {
        return mixWithOther
    }

    fun isSpeakerOn(): Boolean {
        return speakerOn
    }

    /**
     * Events other than the two listed in apis() match no branch, so the callback is never called
     * for them.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("InnerAudioContextModule", "invoke $event, $param")
        when (event) {
            "innerAudio" -> dispatchMethod(param, callback)
            "setInnerAudioOption" -> setOption(param, callback)
        }
    }

    override fun onDestroy() {
        // Checking isInitialized first keeps a lifecycle event from building a manager that no
        // applet call ever asked for.
        if (managerLazy.isInitialized()) {
            manager.destroy()
        }
    }

    override fun onPause() {
        if (managerLazy.isInitialized()) {
            manager.pause()
        }
    }

    /* 以下为方法映射区域 */
    private fun create(param: JSONObject, callback: ICallback) {
        // optString yields an empty string for a missing key, so a missing id also fails here, and
        // the message then ends in "is " with nothing after it.
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isJsonObjectEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        // An empty src is passed on unchanged. Any other value that is not an http or https URL is
        // resolved to an absolute local path through the app config.
        if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
            // src is not a network url, so can assume it to be a local/packaged url
            src = appContext.appConfig.getLocalFileAbsolutePath(context, src)
        }
        // A negative startTime becomes 0, while volume is passed through unclamped apart from the
        // Float conversion.
        val startTime = data.optDouble("startTime", 0.0).coerceAtLeast(0.0)
        val autoplay = data.optBoolean("autoplay")
        val loop = data.optBoolean("loop")
        val volume = data.optDouble("volume", 1.0)
        // The rate is held to 0.5..2.0: 3.0 becomes 2.0, 0.25 becomes 0.5, and a missing value
        // gives 1.0.
        val playbackRate = data.optDouble("playbackRate", 1.0)
            .coerceAtLeast(0.5)
            .coerceAtMost(2.0)
        manager.play(
            audioId = innerAudioContextId,
            url = src,
            startTime = startTime,
            autoplay = autoplay,
            loop = loop,
            volume = volume.toFloat(),
            playbackRate = playbackRate.toFloat(),
        )
        callback.onSuccess(null)
    }

    private fun play(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isJsonObjectEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        if (src.isNotBlank() && !URLUtil.isNetworkUrl(src)) {
            // src is not a network url, so can assume it to be a local/packaged url
            src = appContext.appConfig.getLocalFileAbsolutePath(context, src)
        }
        // Unlike in create, startTime is not clamped here, so a negative value reaches the manager
        // as is.
        val startTime = data.optDouble("startTime", 0.0)
        // 这个字段只有在 play 时才有，create 时没有这个字段，看参数表明的默认值是 true
        val isPlayMethod = if (data.has("isPlayMethod")) data.optBoolean("isPlayMethod", false) else true
        val autoplay = data.optBoolean("autoplay")
        val loop = data.optBoolean("loop")
        val volume = data.optDouble("volume", 1.0)
        val playbackRate = data.optDouble("playbackRate", 1.0)
            .coerceAtLeast(0.5)
            .coerceAtMost(2.0)
        manager.play(
            audioId = innerAudioContextId,
            url = src,
            isPlayMethod = isPlayMethod,
            autoplay = autoplay,
            startTime = startTime,
            loop = loop,
            volume = volume.toFloat(),
            playbackRate = playbackRate.toFloat(),
        )
        callback.onSuccess(null)
    }

    private fun seek(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isJsonObjectEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // A missing position seeks to 0.0. Only the id decides which audio is moved.
        val position = data.optDouble("position", 0.0)
        manager.seekTo(innerAudioContextId, position)
        callback.onSuccess(null)
    }

    /**
     * Unlike the other handlers, this reads its keys from param itself rather than from a nested
     * data object, and it never fails.
     */
    private fun setOption(param: JSONObject, callback: ICallback) {
        speakerOn = param.optBoolean("speakerOn", DEFAULT_SPEAKER_ON)
        mixWithOther = param.optBoolean("mixWithOther", DEFAULT_MIX_WITH_OTHER)
        // Mixing is forced off whenever the speaker is off: {speakerOn: false, mixWithOther: true}
        // leaves both false.
        if (!speakerOn) mixWithOther = false
        callback.onSuccess(null)
    }

    /**
     * stop, pause and destroy need only the id, and any data object is ignored.
     */
    private fun stop(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        manager.stop(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun pause(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        manager.pause(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun destroy(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        manager.destroy(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun dispatchMethod(param: JSONObject, callback: ICallback) {
        // An empty param or an unrecognised method fails with no error message, unlike the
        // handlers, which each put an errMsg.
        if (param.isJsonObjectEmpty()) {
            callback.onFail()
            return
        }
        val method = param.optString("method")
        when (method) {
            "create" -> create(param, callback)
            "play" -> play(param, callback)
            "seek" -> seek(param, callback)
            "stop" -> stop(param, callback)
            "pause" -> pause(param, callback)
            "destroy" -> destroy(param, callback)
            else -> callback.onFail()
        }
    }

}
