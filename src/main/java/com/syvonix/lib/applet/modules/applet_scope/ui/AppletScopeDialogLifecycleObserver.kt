/*
 * Exposes one dialog through getDialog, so lifecycle handling can reach it without knowing its
 * owner's type.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

/** Owns a scope dialog that [AppletScopeDialogLifecycleCallback] closes with its activity. */
internal interface AppletScopeDialogLifecycleObserver {
    fun getDialog(): AppletScopeDialog
}
