package com.syvonix.lib.applet.interfaces

import android.content.Intent
import org.json.JSONObject

/**
 * Answers one API call back to the applet: success or failure, each with an optional JSON result.
 */
interface ICallback {

    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)

    fun onFail()

    /** The user cancelled: a failure unless the callback answers it otherwise. */
    fun onCancel() = onFail()

    /** Starts [intent] for a result that comes back to the API's onActivityResult with this callback. */
    fun startActivityForResult(intent: Intent, requestCode: Int) {
        throw UnsupportedOperationException("this callback starts no activity")
    }
}
