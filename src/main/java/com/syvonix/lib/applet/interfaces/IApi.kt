package com.syvonix.lib.applet.interfaces

import android.content.Intent
import org.json.JSONObject

/**
 * An API the applet can call by one of the names that [apis] returns.
 */
interface IApi {

    fun apis(): Array<String>

    fun invoke(event: String, param: JSONObject, callback: ICallback)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback)

    /** The screen's lifecycle, handed to each registered API; nothing to do by default. */
    fun onCreate() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    fun onNewIntent(intent: Intent) {}
}
