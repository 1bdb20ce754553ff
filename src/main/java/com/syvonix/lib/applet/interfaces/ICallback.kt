/*
 * The defaults chain together. onCancel falls back to onFail, with or without a result, and
 * getEvent reports an event whose two fields are null. Both activity starters throw
 * UnsupportedOperationException, so only an implementation that has a screen may be asked to start
 * one. Implementers must supply onSuccess and both forms of onFail.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Intent
import com.syvonix.lib.applet.model.Event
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

    /** The user cancelled: a failure unless the callback answers it otherwise. */
    fun onCancel() = onFail()

    /** The user cancelled, with [result]: a failure with it unless the callback answers it otherwise. */
    fun onCancel(result: JSONObject?) = onFail(result)

    /** The call this answers; one made by the SDK itself names none. */
    fun getEvent(): Event = Event(null, null)

    /** Starts [intent] from the screen of the call; a callback that has no screen starts none. */
    fun startActivity(intent: Intent) {
        throw UnsupportedOperationException("this callback starts no activity")
    }

    /** Starts [intent] for a result that comes back to the API's onActivityResult with this callback. */
    fun startActivityForResult(intent: Intent, requestCode: Int) {
        throw UnsupportedOperationException("this callback starts no activity")
    }
}
