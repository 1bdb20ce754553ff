/*
 * Receives the single merged result that ends one run of the scope request chain.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

/**
 * Told the outcome of a scope request once the chain has settled it.
 */
interface IScopeRequestChainCallback {
    fun onRequestDone(result: ScopeRequestChainResult)
}
