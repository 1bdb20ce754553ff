/*
 * Passes a broadcast scope change to its manager's scope listener.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * Hands a scope change of the manager's applet (sent by any process) to its listener.
 */
internal class AppletScopeReceiver(private val manager: AppletScopeManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra, or one of another type, is ignored.
        val scope = intent.getSerializableExtra("scope") as? AppletScopeBean ?: return
        // Nothing happens when the manager has no listener.
        manager.scopeListener?.onScopeChanged(scope)
    }
}
