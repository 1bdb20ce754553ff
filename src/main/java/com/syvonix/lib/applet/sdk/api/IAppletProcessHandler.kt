package com.syvonix.lib.applet.sdk.api

import android.content.Context

/** The host's handler of applet-screen events, in the applet process (set on FinAppProcessClient). */
interface IAppletProcessHandler {

    /** The navigation bar's more button was pressed; true: the host handled it (no built-in menu). */
    fun onNavigationBarMoreButtonClicked(context: Context, appId: String): Boolean
}
