/*
 * Carries one applet's scope request through the chain nodes; allow starts true, and
 * chainCallback, when set, receives a finished result.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

class ScopeRequestChainParam(
    val appId: String,
    val scopeManager: AppletScopeManager,
    val scopeRequest: ScopeRequest,
    var allow: Boolean = true
) {

    var chainCallback: IScopeRequestChainCallback? = null

}
