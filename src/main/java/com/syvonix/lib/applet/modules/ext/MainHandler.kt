package com.syvonix.lib.applet.modules.ext

import android.os.Handler
import android.os.Looper

/**
 * Shares one Handler on the main looper for posting work.
 */
internal object MainHandler {

    val handler: Handler = Handler(Looper.getMainLooper())
}
