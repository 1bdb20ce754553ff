/*
 * Returns the application the client holds, so strings can be read without a screen; it is null
 * before the client is started.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient

/**
 * The context the SDK's own strings are read from when the caller's context is not a screen: the
 * host application once the SDK has been started, else null.
 */
object LocalContextUtil {

    fun getLocalContext(): Context? = FinAppClient.application
}
