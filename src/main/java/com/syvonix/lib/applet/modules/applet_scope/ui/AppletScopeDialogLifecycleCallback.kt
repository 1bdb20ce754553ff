/*
 * Dismisses the owner's dialog when the activity lifecycle reports onDestroy.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback

internal class AppletScopeDialogLifecycleCallback(private val owner: AppletScopeDialogLifecycleObserver) :
    ActivityLifecycleCallback {
    override fun onDestroy() {
        owner.getDialog().dismiss()
    }
}
