/*
 * Bridges a scope request chain's result to a plain boolean callback.
 */
package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/** Answers a scope request's caller with whether the chain allowed it. */
internal class RequestScopeChainCallback(private val requestCallback: (result: Boolean) -> Unit) :
    IScopeRequestChainCallback {
    override fun onRequestDone(result: ScopeRequestChainResult) {
        // Only the allow flag of the result is passed on.
        requestCallback(result.allow)
    }
}
