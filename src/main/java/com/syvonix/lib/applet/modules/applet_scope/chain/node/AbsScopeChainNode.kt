/*
 * Base of one scope chain step: nodes link through nextNode and either end or forward a request
 * through callbackOrNext.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 * One step of a scope request's chain.
 */
abstract class AbsScopeChainNode {

    var nextNode: AbsScopeChainNode? = null

    abstract fun process(param: ScopeRequestChainParam)

    /**
     * Folds [result] into the request: a denial, or the last node, answers the request's callback
     * with the merged result; an allow goes on to the next node.
     */
    protected fun callbackOrNext(param: ScopeRequestChainParam, result: ScopeRequestChainResult) {
        // ANDed across nodes, so after one denial the merged allow stays false.
        param.allow = param.allow && result.allow
        result.allow = param.allow
        val next = nextNode
        // Only the node that stops the chain hands its result, with its reason and scope, to the
        // callback; a forwarded result is dropped.
        if (next != null && result.allow) {
            next.process(param)
        } else {
            param.chainCallback?.onRequestDone(result)
        }
    }
}
