/*
 * Host hook that learns, per scope, whether the user granted an applet's request; getInstance
 * makes the host's handler by reflection from a configured class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/**
 * Told the user's decision on each scope an applet asked for.
 */
interface IAuthResultHandler {

    fun onAuthResult(context: Context, appInfo: FinAppInfo, auth: AuthEnum, result: Boolean)

    companion object {
        /** The handler of the class [className] names (no-argument constructor); null for none or a failure. */
        fun getInstance(className: String?): IAuthResultHandler? {
            if (className.isNullOrBlank()) return null
            return try {
                // Needs a public no-argument constructor; a missing class, a failing constructor
                // or a failed cast all land in the catch.
                Class.forName(className).newInstance() as IAuthResultHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
