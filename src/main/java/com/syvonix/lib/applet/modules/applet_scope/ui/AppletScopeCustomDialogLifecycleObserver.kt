/*
 * Dismisses the wrapped scope dialog when the host activity reports onDestroy, while the dialog
 * has it registered.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback

/**
 * @Description 请求权限弹窗生命周期
 */
class AppletScopeCustomDialogLifecycleObserver(private val dialog: AppletScopeCustomDialog) :
    ActivityLifecycleCallback {
    override fun onDestroy() {
        dialog.dismiss()
    }
}
