/*
 * Lets the settings list hand back a bean whose status the user just changed, so its owner can
 * store it.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * Told when the user changes a scope's status in the settings list.
 */
interface AppletScopeCheckCallback {
    fun onCheckChanged(bean: AppletScopeBean)
}
