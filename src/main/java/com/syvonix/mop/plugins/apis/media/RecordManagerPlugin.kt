/*
 * Exposes a "recorderManager" applet API that starts, pauses, resumes and stops audio recording
 * through the shared RecordHelper singleton, answering each call through its ICallback and
 * reporting lifecycle changes as events. invoke dispatches on the "method" field. Start and resume
 * first pass a "scope.record" scope check, and start then asks for RECORD_AUDIO before it builds a
 * RecordConfig and installs frame, state and finish listeners. Which operation is allowed depends
 * only on the RecordHelper state. Every event goes through sendEvent to the host activity, and
 * onDestroy stops any active recording and frame delivery.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.disableAuthorizedMsg
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.unauthorizedMsg
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.util.io.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.FrameListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordFinishListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.google.gson.JsonObject
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The lint check is suppressed because RECORD_AUDIO is requested at runtime through
 * askForPermissions in startRecording, before RecordHelper.start is called.
 */
@SuppressLint("MissingPermission")
internal class RecordManagerPlugin(activity: Activity) : AppletApi(activity) {

    /**
     * Casts the context to Activity, so a non-Activity context fails with ClassCastException.
     */
    constructor(context: Context) : this(context as Activity)

    /**
     * The inherited context is cast again here, so construction fails if the host is not a
     * FinAppHomeActivity.
     */
    private val activity = context as FinAppHomeActivity
    /**
     * The same value is passed to notifyUsingRecord and every cancelUsing call, so those calls
     * refer to this plugin instance.
     */
    private val pluginId = hashCode()
    /**
     * Created on the first granted start and reused by later recordings; onDestroy checks
     * isInitialized before touching it.
     */
    private lateinit var audioFrameManager: AudioFrameManager

    override fun apis() = arrayOf("recorderManager")

    override fun invoke(
        appId: String,
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        // Expected shape is {"method": ..., "data": {...}}. A missing method becomes an empty
        // string and falls to the failure branch, and data may be null because only start reads
        // it.
        val methodName = param.optString("method")
        val data = param.optJSONObject("data")
        when (methodName) {
            "start" -> {
                // Recording starts only after the scope is granted; requestRecordScope itself
                // reports a denial.
                requestRecordScope(callback) { startRecording(event, data, callback) }
            }

            "pause" -> {
                // Pause receives the whole param, not just data, because it reads the top-level
                // "type" field.
                pauseRecording(param, callback)
            }
            "stop" -> stopRecording(callback)
            "resume" -> {
                resumeRecording(callback)
            }
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val recordHelper = RecordHelper.getInstance()
        // Any state other than IDLE is stopped, not only RECORDING and PAUSE.
        if (recordHelper.state != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }
        if (::audioFrameManager.isInitialized) {
            audioFrameManager.stop()
        }
        // Runs unconditionally, so the activity's in-use marker for this plugin is cleared even if
        // nothing was recording.
        activity.cancelUsing(pluginId, true)
    }

    private fun stopRecording(callback: ICallback) {
        val recordHelper = RecordHelper.getInstance()
        // Only RECORDING and PAUSE can be stopped. STOP gets its own message, and every other
        // state, such as IDLE, falls through to the generic failure below.
        when (recordHelper.state) {
            RecordHelper.RecordState.RECORDING,
            RecordHelper.RecordState.PAUSE -> {
                RecordHelper.getInstance().stop()
                // Success is reported right away; the "onStop" event carrying the file details
                // comes later from the finish listener installed by startRecording.
                callback.onSuccess(JSONObject())
                return
            }
            RecordHelper.RecordState.STOP -> {
                fail(callback, "audio is stop, don't stop record again")
                val json = JsonObject()
                json.addProperty("errMsg","operateRecorder:fail audio is stop, don't stop record again")
                this.sendEvent("onError", json)
                return
            }
            else -> {
            }
        }
        callback.onFail()
        val json = JsonObject()
        json.addProperty("errMsg","operateRecorder:fail stop record fail")
        this.sendEvent("onError", json)
    }

    /**
     * Runs block only when "scope.record" is granted. On denial it records the negative result,
     * fails the callback and sends onError with errno 103.
     */
    private fun requestRecordScope(callback: ICallback, block: () -> Unit) {
        val request = ScopeRequest().apply {
            addScope("scope.record")
        }
        scopeManager.requestScope(request) { isGranted ->
            if (isGranted) {
                block()
            } else {
                scopeManager.authResultCallback("scope.record", false)
                fail(callback, "auth deny")
                val json = JsonObject()
                json.addProperty("errMsg","operateRecorder:fail auth deny")
                json.addProperty("errno",103)
                this.sendEvent("onError", json)
            }
        }
    }

    private fun startRecording(event: String, data: JSONObject?, callback: ICallback) {
        // Without a data object there is no configuration to read, so start fails before the
        // recorder state is checked.
        if (data == null) {
            fail(callback, "start record fail")
            val json = JsonObject()
            json.addProperty("errMsg","operateRecorder:fail start record fail")
            this.sendEvent("onError", json)
            return
        }
        val recordHelper = RecordHelper.getInstance()
        when (recordHelper.state) {
            RecordHelper.RecordState.IDLE -> {
                // Duration is in milliseconds and defaults to 60000. Zero or negative values are
                // rejected here, and larger values are clamped further down, so 900000 becomes
                // 600000.
                val duration = data.optInt("duration", 60000)
                if (duration <= 0) {
                    fail(callback, "start record fail")
                    val json = JsonObject()
                    json.addProperty("errMsg","operateRecorder:fail start record fail")
                    this.sendEvent("onError", json)
                    return
                }
                val sampleRate = data.optInt("sampleRate", 8000)
                val numberOfChannels = data.optInt("numberOfChannels", 2)
                val format = data.optString("format", "mp3")
                // Read as a long so that values above Int.MAX_VALUE are rejected below instead of
                // wrapping. The default 0 turns frame delivery off.
                val frameSize = data.optLong("frameSize", 0)
                if (frameSize > Int.MAX_VALUE) {
                    fail(callback, "start record fail frameSize is greater than ${Int.MAX_VALUE}")
                    val json = JsonObject()
                    json.addProperty("errMsg","operateRecorder:fail frameSize is greater than ${Int.MAX_VALUE}")
                    this.sendEvent("onError", json)
                    return
                }

                // Unknown source names are not rejected; the mapping below sends them to the
                // default source.
                val audioSource = data.optString("audioSource", "auto")

                // The permission result arrives through one of the callbacks below. The return
                // after go() keeps this branch from reaching the generic failure at the end of the
                // method.
                askForPermissions(activity, Manifest.permission.RECORD_AUDIO)
                    .onGranted {
                        // The scope result is recorded as granted only once the OS permission is
                        // also granted.
                        scopeManager.authResultCallback("scope.record", true)
                        val recordConfig = RecordConfig().apply {
                            this.sampleRate = sampleRate
                            source = when (audioSource) {
                                "auto" -> MediaRecorder.AudioSource.DEFAULT
                                "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                                "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION

                                "mic" -> MediaRecorder.AudioSource.MIC
                                else -> MediaRecorder.AudioSource.DEFAULT
                            }
                            recordDir = tempDirProvider.getDirForWrite().absolutePath
                            // Lowercase names map directly, and "PCM" is also accepted; any other
                            // value, including "WAV" or "MP3" in capitals, falls back to MP3.
                            this.format = when (format) {
                                "pcm" -> RecordConfig.AudioFormat.PCM
                                "wav" -> RecordConfig.AudioFormat.WAV
                                "mp3" -> RecordConfig.AudioFormat.MP3
                                "aac" -> RecordConfig.AudioFormat.AAC
                                "PCM" -> RecordConfig.AudioFormat.PCM
                                else -> RecordConfig.AudioFormat.MP3
                            }
                            // Only exactly 1 selects mono; 0, 2 or any larger count gives stereo.
                            this.channelConfig = if (numberOfChannels == 1) {
                                AudioFormat.CHANNEL_IN_MONO
                            } else {
                                AudioFormat.CHANNEL_IN_STEREO
                            }
                            // For example, a requested 900000 ms is capped to 600000 and then
                            // widened to a long.
                            this.duration = minOf(duration, MAX_DURATION).toLong()
                        }

                        if (!::audioFrameManager.isInitialized) {
                            audioFrameManager = AudioFrameManager(activity)
                        }

                        // The frame manager is started before the recorder below, so it is running
                        // before any frame callback can fire.
                        audioFrameManager.start()

                        // Each start installs new listeners that capture this call's frameSize and
                        // the current audioFrameManager.
                        RecordHelper.getInstance().setFrameListener(object : FrameListener {
                            override fun onFrame(bs: ByteArray) {
                                // With frameSize 0 or negative, every frame is dropped and nothing
                                // goes to the frame manager.
                                if (frameSize <= 0) {
                                    return
                                }
                                val recordHelper = RecordHelper.getInstance()
                                if (recordHelper.state != RecordHelper.RecordState.FINISH) {
                                    // frameSize is scaled by 1024, so frameSize 4 passes 4096;
                                    // false marks this as a non-final frame.
                                    audioFrameManager.addFrame(bs, frameSize * 1024, false)
                                }
                            }
                        })
                        RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                            override fun onStateChange(state: RecordHelper.RecordState) {
                                // Only RECORDING marks the recorder as in use. Every other state,
                                // including PAUSE, clears the marker.
                                if (state == RecordHelper.RecordState.RECORDING) {
                                    activity.notifyUsingRecord(pluginId)
                                } else {
                                    activity.cancelUsing(pluginId, true)
                                }
                                if (state == RecordHelper.RecordState.FINISH) {
                                    // On FINISH the frame manager gets one last call with a null
                                    // buffer and the final flag set.
                                    audioFrameManager.addFrame(null, frameSize * 1024, true)
                                }
                            }

                            override fun onError(error: String) {
                                activity.cancelUsing(pluginId, true)
                                val json = JsonObject()
                                // Recorder errors carry errCode 10001 and the recorder's own
                                // message.
                                json.addProperty("errCode",10001)
                                json.addProperty("errMsg",error)
                                this@RecordManagerPlugin.sendEvent("onError", json)
                            }
                        })
                        RecordHelper.getInstance().setRecordFinishListener(object : RecordFinishListener {
                            override fun onFinish(file: File, duration: Long) {
                                val absolutePath = file.absolutePath
                                val tempFilePath =
                                    "finfile://" + absolutePath.substringAfterLast("/")
                                val json = JsonObject()
                                json.addProperty("tempFilePath",tempFilePath)
                                json.addProperty("duration",duration)
                                json.addProperty("fileSize",file.length())
                                this@RecordManagerPlugin.sendEvent("onStop", json)
                            }
                        })
                        // The path comes from createRecordPath, which returns null when the
                        // directory cannot be created.
                        RecordHelper.getInstance().start(createRecordPath(recordConfig.recordDir, recordConfig.format), recordConfig)
                        // Success and "onStart" are sent as soon as start returns, without waiting
                        // for the state listener to report RECORDING.
                        callback.onSuccess(JSONObject())
                        this.sendEvent("onStart", JsonObject())
                    }
                    .onDenied { permissions ->
                        scopeManager.authResultCallback("scope.record", false)
                        // Reports the denial to the caller together with the permissions that were
                        // refused.
                        unauthorized(
                            callback,
                            event,
                            permissions
                        )
                        val json = JsonObject()
                        json.addProperty("errMsg",unauthorizedMsg("operateRecorder",permissions))
                        this.sendEvent("onError", json)
                    }
                    .onDisallowByApplet {
                        scopeManager.authResultCallback("scope.record", false)
                        // Covers the case where the applet itself is not allowed to request the
                        // permission, which is separate from the user denying it.
                        disableAuthorized(
                            callback,
                            event
                        )
                        val json = JsonObject()
                        json.addProperty("errMsg",disableAuthorizedMsg("operateRecorder"))
                        this.sendEvent("onError", json)
                    }.go()
                return
            }
            RecordHelper.RecordState.RECORDING -> {
                // A second start while recording is rejected. PAUSE and every other non-IDLE state
                // fall through to the generic failure below.
                fail(callback, "audio is recording, don't start record again")
                val json = JsonObject()
                json.addProperty("errMsg","operateRecorder:fail audio is recording, don't start record again")
                this.sendEvent("onError", json)
                return
            }
            else -> {
            }
        }
        fail(callback, "start record fail")
        val json = JsonObject()
        json.addProperty("errMsg","operateRecorder:fail start record fail")
        this.sendEvent("onError", json)
    }

    /**
     * Builds dir/tmp_record_<time> with format.extension appended directly, creating the directory
     * first and returning null if that fails.
     */
    private fun createRecordPath(dir: String, format: RecordConfig.AudioFormat): String? {
        if (!FileUtils.createDirs(dir)) {
            FLog.w(TAG, "文件夹创建失败：$dir")
            return null
        }
        // The timestamp only goes down to seconds, so two recordings started within the same
        // second get the same path.
        val time = FileUtils.formatCurrentTime(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
        val name = String.format(Locale.getDefault(), "tmp_record_%s", time)

        return String.format(Locale.getDefault(), "%s/%s%s", dir, name, format.extension)
    }

    private fun pauseRecording(param: JSONObject, callback: ICallback) {
        val recordHelper = RecordHelper.getInstance()
        // Only RECORDING can be paused, and a repeated pause gets its own message.
        when (recordHelper.state) {
            RecordHelper.RecordState.RECORDING -> {
                RecordHelper.getInstance().pause()
                callback.onSuccess(JSONObject())
                this.sendEvent("onPause", JsonObject())
                return
            }
            RecordHelper.RecordState.PAUSE -> {
                fail(callback, "audio is pause, don't pause record again")
                val json = JsonObject()
                json.addProperty("errMsg","operateRecorder:fail audio is pause, don't pause record again")
                this.sendEvent("onError", json)
                return
            }
            else -> {
            }
        }
        // The has check makes a missing "type" null rather than the empty string optString would
        // return.
        val type = if (param.has("type")) {
            param.optString("type")
        } else {
            null
        }
        // A pause triggered by the app entering the background ends here without calling the
        // callback or sending onError.
        if (type == "onAppEnterBackground") {
            // 不做任何处理
            return
        }
        callback.onFail()
        val json = JsonObject()
        json.addProperty("errMsg","operateRecorder:fail pause record fail")
        this.sendEvent("onError", json)
    }

    private fun resumeRecording(callback: ICallback) {
        val recordHelper = RecordHelper.getInstance()
        // Only PAUSE can be resumed. The scope is checked again before resuming, but the
        // RECORD_AUDIO permission is not requested a second time.
        when (recordHelper.state) {
            RecordHelper.RecordState.RECORDING -> {
                fail(callback, "audio is recording, don't resume record again")
                val json = JsonObject()
                json.addProperty("errMsg","operateRecorder:fail audio is recording, don't resume record again")
                this.sendEvent("onError", json)
                return
            }
            RecordHelper.RecordState.PAUSE -> {
                requestRecordScope(
                    callback
                ) {
                    RecordHelper.getInstance().resume()
                    callback.onSuccess(JSONObject())

                    this.sendEvent("onResume", JsonObject())
                }
                return
            }
            else -> {
            }
        }
        // States other than RECORDING and PAUSE, such as IDLE, end up here with a generic failure.
        callback.onFail()
        val json = JsonObject()
        json.addProperty("errMsg","operateRecorder:fail resume record fail")
        this.sendEvent("onError", json)
    }

    /**
     * Wraps the payload as {"method": event, "data": data}, so sendEvent("onPause", {}) posts
     * {"method":"onPause","data":{}} to the "onRecorderManager" subscription.
     */
    private fun sendEvent(event: String, data: JsonObject) {
        val resultJson = JsonObject()
        resultJson.addProperty("method",event)
        resultJson.add("data",data)
        activity.serviceSubscribeCallbackHandlerCompat(
            "onRecorderManager",
            resultJson.toString(),
            0,
            null
        )
    }

    /**
     * Built on first use from the host activity and its app id, and shared by start and resume.
     */
    private val scopeManager: AppletScopeManager
            by lazy { AppletScopeManager(this.activity, this.activity.getAppId()) }

    /**
     * Built on first use, when a start is granted and needs a directory to write the recording to.
     */
    private val tempDirProvider: AppletTempDirProvider
            by lazy { AppletTempDirProvider.createByAppConfig(this.activity, this.activity.mAppConfig) }

    companion object {
        /**
         * Used to label the warning logged when createRecordPath cannot create the recording
         * directory.
         */
        private const val TAG = "RecordManagerPlugin"

        // Upper bound for the recording duration in milliseconds
        private const val MAX_DURATION = 600000
    }
}
