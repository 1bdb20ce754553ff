package com.syvonix.lib.applet.interfaces

import android.content.Intent
import org.json.JSONObject

/**
 * Answers one API call back to the applet: success or failure, each with an optional JSON result;
 * it also starts the screens an API shows for the call (an activity result comes back to the API's
 * onActivityResult with this callback).
 */
interface ICallback {

    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)

    fun onFail()

    fun startActivity(intent: Intent)

    fun startActivityForResult(intent: Intent, requestCode: Int)
}
