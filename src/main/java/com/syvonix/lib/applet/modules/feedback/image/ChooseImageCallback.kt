/*
 * Turns a raw chooseImage JSON result into a list of local files for a feedback screen. onSuccess
 * reads the "tempFiles" array and resolves each entry's "path" to an absolute local path through
 * the current app config. Each resolved file is wrapped in a FeedBackChosenFile with a size flag,
 * and the list goes to deliverImages together with the "isOverChoose" flag. A null result, a
 * missing array or a list with no resolvable files all end in deliverFailure, so a subclass only
 * has to implement those two methods. Activity launch requests made through this callback do
 * nothing.
 */
package com.syvonix.lib.applet.modules.feedback.image

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

abstract class ChooseImageCallback(
    private val context: Context,
    count: Int
) : ICallback {

    override fun startActivity(intent: Intent) {}
    override fun startActivityForResult(intent: Intent, requestCode: Int) {}

    /**
     * Reports the event name "chooseImage" with an empty JSON object as its parameters.
     */
    override fun getEvent() = Event("chooseImage", JSONObject().toString())

    override fun onFail() {
        deliverFailure(JSONObject())
    }

    override fun onFail(result: JSONObject?) {
        // A null result is replaced by an empty object, so deliverFailure never receives null.
        deliverFailure(result ?: JSONObject())
    }

    override fun onSuccess(result: JSONObject?) {
        FLog.d(TAG, "result = $result")

        // A missing "tempFiles" key goes through onFail(), which delivers an empty failure object.
        if (result == null || !result.has("tempFiles")) {
            onFail()
            return
        }

        val resultFiles = (result.optJSONArray("tempFiles") ?: JSONArray())
        val isOverChoose = result.optBoolean("isOverChoose", false)
        val count = resultFiles.length()

        val files = mutableListOf<FeedBackChosenFile>()
        for (i in 0 until count) {
            val info = resultFiles.optJSONObject(i)
            if (info != null && info.has("path")) {
                // If FinAppEnv.appContext or its appConfig is null, path is null and this entry is
                // skipped.
                val path = FinAppEnv.appContext?.appConfig?.getLocalFileAbsolutePath(
                    context,
                    info.optString("path")
                )
                if (!path.isNullOrEmpty()) {
                    // The limit is 10 * 1024 * 1024 = 10485760 bytes and the test is strictly
                    // greater, so a file of exactly that length is not flagged; File.length()
                    // returns 0 for a missing file, so such a file stays in the list unflagged.
                    val file = File(path)
                    // Files larger than 10 MB are flagged
                    if (file.length() > 10 * 1024 * 1024) {
                        files.add(FeedBackChosenFile(file, true))
                    } else {
                        files.add(FeedBackChosenFile(file, false))
                    }
                }
            }
        }

        // Entries without "path" or with an unresolvable path are dropped silently; the call fails
        // only when none of them survive.
        if (files.isEmpty()) {
            onFail()
            return
        }

        deliverImages(files, isOverChoose)
    }

    abstract fun deliverImages(images: List<FeedBackChosenFile>, isOverChoose: Boolean)
    abstract fun deliverFailure(result: JSONObject)

    @Deprecated("Deprecated in Java")
    override fun onCancel() {
    }

    @Deprecated("Deprecated in Java")
    override fun onCancel(result: JSONObject?) {
    }

    companion object {
        private const val TAG = "ChooseImageCallBack"
    }

}
