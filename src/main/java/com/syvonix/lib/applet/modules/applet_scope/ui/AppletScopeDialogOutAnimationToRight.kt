/*
 * Exposes one dialog through getDialog, so the slide-out listener can reach it without knowing its
 * owner's type.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

/** Owns a scope dialog whose page slide [AppletScopeDialogOutAnimationListener] unlocks when done. */
internal interface AppletScopeDialogOutAnimationToRight {
    fun getDialog(): AppletScopeDialog
}
