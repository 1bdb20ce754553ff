package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

/** The application's context where no screen's is at hand. */
object AppContextUtils {

    /** The applet screen's application in the applet process, else the host application the SDK was started with; null before either. */
    fun getAppContext(): Context? = FinAppEnv.appletActivity?.applicationContext ?: FinAppClient.application
}
