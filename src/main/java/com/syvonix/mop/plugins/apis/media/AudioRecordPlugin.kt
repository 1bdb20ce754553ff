package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import android.util.Log

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.util.io.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.AudioDataListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordFinishListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class AudioRecordPlugin(activity: Activity) : AppletApi(activity) {

    /**
     * The plugin must be built with a FinAppHomeActivity; any other activity makes construction
     * throw on this cast.
     */
    private val activity: FinAppHomeActivity = this.context as FinAppHomeActivity
    /**
     * Identity token passed to both notifyUsingRecord and cancelUsing, so showing and clearing the
     * recording state name the same user.
     */
    private val instanceId = this.hashCode()
    private val scopeManager: AppletScopeManager = AppletScopeManager(context, this.activity.getAppId())
    /**
     * Deferred so the temp directory provider is built only when a recording actually starts.
     */
    private val tempDirLazy = lazy { AppletTempDirProvider.createByAppConfig(this.activity, this.activity.mAppConfig) }
    private val tempDirProvider get() = tempDirLazy.value

    /**
     * Lets the plugin be built from a plain Context; the cast throws if that context is not an
     * Activity.
     */
    constructor(context: Context) : this(context as Activity)

    override fun apis(): Array<String> = arrayOf("startRecord", "stopRecord")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startRecord" -> {
                val req = ScopeRequest().apply {
                    addScope("scope.record")
                }
                scopeManager.requestScope(req) {
                    if (it) {
                        // Registered before recording starts so a later withdrawal of the record
                        // scope can stop it.
                        listenScopeChanges()
                        startRecording(event, callback)
                    } else {
                        scopeManager.authResultCallback("scope.record", false)
                        callback.authDeny(event)
                    }
                }
            }
            "stopRecord" -> {
                // Handled without any scope or permission check.
                stopRecording(param, callback)
            }
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

    override fun onDestroy() {
        super.onDestroy()

        val recorder = RecordHelper.getInstance()
        // Stops the shared recorder only when it is not IDLE.
        if (recorder.getState() != RecordHelper.RecordState.IDLE) {
            RecordHelper.getInstance().stop()
        }
        // Removes the listener added by listenScopeChanges.
        scopeManager.unregisterScopeChange()
    }

    // Stops an ongoing recording once the record scope gets disallowed
    private fun listenScopeChanges() {
        scopeManager.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
            override fun onScopeChanged(bean: AppletScopeBean) {
                // Other scopes, and changes that leave the record scope allowed, are ignored.
                if (bean.scope == "scope.record" && bean.isDisallow) {
                    // Passes no callback, so this stop answers nothing by itself; only the finish
                    // listener reports a result.
                    stopRecording(JSONObject())
                }
            }
        })
    }

    private fun startRecording(event: String, callback: ICallback) {
        askForPermissions(activity, Manifest.permission.RECORD_AUDIO)
            .onGranted {
                // The scope is confirmed as granted only here, after the system permission also
                // passed; every other path reports false.
                scopeManager.authResultCallback("scope.record", true)
                val config = RecordConfig()
                config.setSampleRate(8000)
                config.setSource(
                    when ("auto") {
                        "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                        "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                        "mic" -> MediaRecorder.AudioSource.MIC
                        else -> MediaRecorder.AudioSource.DEFAULT
                    }
                )
                config.setRecordDir(tempDirProvider.getDirForWrite().absolutePath)
                config.setFormat(
                    when ("mp3") {
                        "aac" -> RecordConfig.AudioFormat.AAC
                        "PCM" -> RecordConfig.AudioFormat.PCM
                        "pcm" -> RecordConfig.AudioFormat.PCM
                        "wav" -> RecordConfig.AudioFormat.WAV
                        "mp3" -> RecordConfig.AudioFormat.MP3
                        else -> RecordConfig.AudioFormat.MP3
                    }
                )
                if (config.getFormat() == RecordConfig.AudioFormat.MP3) {
                    // MP3 output records one channel; the other formats record stereo.
                    config.setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                } else {
                    config.setChannelConfig(AudioFormat.CHANNEL_IN_STEREO)
                }
                // Caps each recording at 60,000 ms (one minute), the smaller of the two bounds.
                config.setMaxDuration(Math.min(60_000L, 600_000L))
                // Raw sample buffers are ignored; only the finished file is returned to the
                // applet.
                RecordHelper.getInstance().setRecordDataListener(object : AudioDataListener {
                    override fun onAudioData(data: ShortArray, size: Int) {
                    }

                })
                RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                    override fun onStateChange(state: RecordHelper.RecordState) {
                        // Entering RECORDING shows the activity's recording-in-use state for this
                        // instanceId; any other state clears it.
                        if (state == RecordHelper.RecordState.RECORDING) {
                            activity.notifyUsingRecord(instanceId)
                        } else {
                            activity.cancelUsing(instanceId, true)
                        }
                    }

                    override fun onError(error: String?) {
                        activity.cancelUsing(instanceId, true)
                        // Errors reach the startRecord callback with errCode 10001 and the
                        // recorder's message, or an empty string when it gives none.
                        callback.onFail(
                            JSONObject().put("errCode", 10001)
                                .put("errMsg", error ?: "")
                        )
                    }


                })
                RecordHelper.getInstance().setRecordFinishListener(object : RecordFinishListener {
                    override fun onFinish(file: File, duration: Long) {
                        val tempFilePath = "finfile://${file.absolutePath.substringAfterLast("/")}"
                        callback.onSuccess(JSONObject().put("tempFilePath", tempFilePath))
                    }
                })

                // recordFilePath returns null when the directory cannot be created, and that null
                // is passed to start as the path.
                RecordHelper.getInstance()
                    .start(recordFilePath(config.getRecordDir(), config.getFormat()), config)
            }.onDenied { deniedPermissions ->
                scopeManager.authResultCallback("scope.record", false)
                callback.unauthorized(event, deniedPermissions)
            }.onDisallowByApplet {
                scopeManager.authResultCallback("scope.record", false)
                callback.disableAuthorized(event)
            }.go()
    }

    private fun stopRecording(params: JSONObject, callback: ICallback? = null) {
        // Answers success right after asking the recorder to stop; the recorded file is delivered
        // separately by the finish listener to the startRecord callback.
        RecordHelper.getInstance().stop()
        callback?.onSuccess(JSONObject())
    }

    private fun recordFilePath(recordPath: String, format: RecordConfig.AudioFormat): String? {
        // Creates the directory chain first so the recorder has somewhere to write; if that fails,
        // null is returned instead of a path.
        val success = FileUtils.createDirs(recordPath)
        if (!success) {
            Log.w("InnerApi", "文件夹创建失败：$recordPath")
            return null
        }
        // The name is tmp_record_ followed by the current time formatted as yyyyMMdd_HH_mm_ss.
        val recordName = String.format(
            Locale.getDefault(), "tmp_record_%s",
            FileUtils.formatCurrentTime(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
        )
        // Joins directory, name and the format's extension, e.g. dir + "/" + tmp_record_<time> +
        // the MP3 extension.
        return String.format(Locale.getDefault(), "%s/%s%s", recordPath, recordName, format.getExtension())
    }

}
