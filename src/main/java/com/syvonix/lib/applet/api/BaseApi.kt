/*
 * Holds the Context shared by all SDK API classes and a single main-thread handler they post
 * answers on, and gives activity results a do-nothing default.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * Base of the SDK's own API classes: each serves the names its [apis] returns, with the applet
 * screen as its [context]; activity results are ignored unless a subclass handles them.
 */
abstract class BaseApi(val context: Context) : IApi {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
    }

    companion object {
        /** The main thread's handler, on which the APIs answer what they worked out elsewhere. */
        @JvmField
        val HANDLER: Handler = MainThreadHandler.getHandler()
    }
}
