package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * Base of the SDK's own API classes: each serves the names its [apis] returns, with the applet
 * screen as its [context]; activity results are ignored unless a subclass handles them.
 */
abstract class BaseApi(val context: Context) : IApi {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
    }
}
