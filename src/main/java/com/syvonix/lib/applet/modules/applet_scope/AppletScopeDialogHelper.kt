/*
 * Shows the scope dialog for one applet and scope, using a static map of waiting callbacks keyed
 * by applet id plus scope. The first request opens the dialog. Later requests with the same key
 * join the list instead of opening another dialog. Each callback tells the host's status handler
 * the scope's status, then passes the allow or deny result to the requester. Call
 * setRequestCallback before show, or the result has nowhere to go.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.app.Activity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler

/**
 * Asks the user for one scope with the scope dialog. Requests for the same applet and scope that
 * come while its dialog is showing wait on that dialog instead of opening another. The host's
 * [IScopeStatusChangeHandler] is told the decision.
 */
class AppletScopeDialogHelper(
    private val activity: Activity,
    private val scopeManager: AppletScopeManager,
    private val appId: String,
    private val scopeBean: AppletScopeBean,
    customDetail: String?
) {

    /** Told the user's answer. */
    interface RequestCallback {
        fun onResult(allow: Boolean, reason: AuthorizeReason, scopeString: String)
    }

    companion object {
        /** The callbacks waiting on each showing dialog, by applet id and scope. */
        private val requestScopeMap = mutableMapOf<String, MutableList<AppletScopeRequestCallback>>()
    }

    val scopeString: String = scopeBean.scope

    private var requestCallback: RequestCallback? = null

    init {
        // The given detail overrides the bean's detail. A null one leaves the bean's detail
        // unchanged.
        if (customDetail != null) scopeBean.customDetail = customDetail
    }

    fun setRequestCallback(callback: RequestCallback) {
        requestCallback = callback
    }

    fun show() {
        // The applet id and scope are joined with no separator. For example, "a1" and "s" give the
        // key "a1s".
        val key = appId + scopeString
        val waiting = requestScopeMap[key]
        val callback = object : AppletScopeRequestCallback {
            override fun allow(allow: Boolean) {
                // The host handler hears the bean's status only when the status is set, and before
                // the requester does.
                scopeBean.status?.let {
                    IScopeStatusChangeHandler.getInstance(activity)?.onScopeStatusChange(activity, appId, scopeString, it)
                }
                requestCallback?.onResult(
                    allow,
                    if (allow) AuthorizeReason.USER_ALLOW else AuthorizeReason.USER_DENY,
                    scopeString
                )
            }
        }
        // A dialog for this key is already showing, so this request just waits on it.
        if (waiting != null) {
            waiting.add(callback)
            return
        }
        // The list starts with this request's callback. The dialog receives both the map and the
        // key.
        requestScopeMap[key] = mutableListOf(callback)
        // The activity must be a FinAppHomeActivity, otherwise the cast throws.
        AppletScopeDialog(activity as FinAppHomeActivity, scopeManager, requestScopeMap, key, scopeBean).show()
    }
}
