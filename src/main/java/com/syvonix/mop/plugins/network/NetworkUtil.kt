package com.syvonix.mop.plugins.network

import android.content.Context
import com.syvonix.lib.applet.modules.common.NetworkUtils

/** The plug-ins' network check. */
object NetworkUtil {

    /** True when the device has a network that reaches the internet. */
    fun isNetWorkAvailable(context: Context): Boolean = NetworkUtils.isNetworkConnected(context)
}
