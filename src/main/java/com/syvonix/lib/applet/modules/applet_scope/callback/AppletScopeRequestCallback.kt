/*
 * Carries a scope dialog's answer back to whoever opened it, as a single boolean.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

/**
 * Waits on a scope dialog: told whether the user allowed the scope.
 */
interface AppletScopeRequestCallback {
    fun allow(allow: Boolean)
}
