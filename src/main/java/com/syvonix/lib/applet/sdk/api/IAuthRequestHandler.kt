/*
 * Lets the host veto a scope dialog before it opens, the handler being loaded by class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum

/**
 * The host's say before a scope dialog is shown: it answers whether the dialog may be shown at all.
 */
interface IAuthRequestHandler {

    interface IAuthRequestCallback {
        fun allowAuthRequest(preAllow: Boolean)
    }

    fun onAuthRequest(context: Context, appInfo: FinAppInfo, auth: AuthEnum, callback: IAuthRequestCallback)

    companion object {
        /** The handler of the class [className] names (no-argument constructor); null for none or a failure. */
        fun getInstance(className: String?): IAuthRequestHandler? {
            // A null or blank name returns null without reflection.
            if (className.isNullOrBlank()) return null
            return try {
                // Needs a no-argument constructor; a missing class, a failing constructor or a
                // class that does not implement the interface all end in the catch.
                Class.forName(className).newInstance() as IAuthRequestHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
