/*
 * Base for a host hook into the scope dialog, built by reflection from a class name. Every hide
 * check defaults to false and onCustomView to null, so an empty subclass leaves the dialog as it
 * is.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The host's changes to the scope dialog (the class FinAppConfig.scopeDialogCustomHandlerClass
 * names): parts to hide and a view of its own; its view answers the dialog through [allowInvoker]
 * and [denyInvoker], which the dialog sets.
 */
abstract class ScopeDialogCustomHandler {

    /**
     * Both invokers are null until the dialog sets them.
     */
    var allowInvoker: (() -> Unit)? = null
    var denyInvoker: (() -> Unit)? = null

    open fun isHideTitleAndDescription(context: Context, appInfo: FinAppInfo, scopeBean: AppletScopeBean): Boolean = false

    open fun isHideLocationScopeOption(context: Context, appInfo: FinAppInfo, scopeBean: AppletScopeBean): Boolean = false

    open fun isHideButton(context: Context, appInfo: FinAppInfo, scopeBean: AppletScopeBean): Boolean = false

    /** The view shown in the dialog; null: none. */
    open fun onCustomView(context: Context, appInfo: FinAppInfo, scopeBean: AppletScopeBean): View? = null

    companion object {
        /** A handler of the class [className] names (no-argument constructor); null for none or a failure. */
        fun getInstance(className: String?): ScopeDialogCustomHandler? {
            if (className.isNullOrBlank()) return null
            return try {
                // Needs a public no-argument constructor. A missing class, a throwing constructor
                // or a class of another type all end in the catch. Every call builds a new
                // instance.
                Class.forName(className).newInstance() as ScopeDialogCustomHandler
            } catch (e: Exception) {
                FLog.e("ScopeDialogCustomHandler", "create $className fail", e)
                null
            }
        }
    }
}
