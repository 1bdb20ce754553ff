/*
 * Host hook for its own scope settings page: customizeSettingPageOnAppletInfo picks the applets it
 * covers and openCustomizeSettingPage shows the page; getInstance builds the handler by
 * reflection.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * The host's own scope settings page (the class FinAppConfig.scopeSettingHandlerClass names), shown
 * by openSetting instead of the SDK's for the applets it accepts.
 */
interface IScopeSettingHandler {

    /** True when this handler shows the settings of [applet]. */
    fun customizeSettingPageOnAppletInfo(applet: FinApplet): Boolean

    fun openCustomizeSettingPage(context: Context, applet: FinApplet)

    companion object {
        /** The handler of the class [className] names (no-argument constructor); null for none or a failure. */
        fun getInstance(className: String?): IScopeSettingHandler? {
            if (className.isNullOrBlank()) return null
            return try {
                // Null or blank names return before any reflection; any exception, including a
                // failed cast for a class not implementing this interface, is printed and gives
                // null.
                Class.forName(className).newInstance() as IScopeSettingHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
