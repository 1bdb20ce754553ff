package com.syvonix.lib.applet.modules.ext

import android.content.Context
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** The id of the applet this context's screen runs (the applet process's screen for another context); empty when none. */
fun Context.getCurrentAppId(): String =
    ((this as? FinAppHomeActivity) ?: FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.getAppId().orEmpty()
