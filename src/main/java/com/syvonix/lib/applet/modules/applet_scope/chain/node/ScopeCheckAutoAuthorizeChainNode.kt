/*
 * Ends a request that has no scopes left to ask, answering with the allow value folded in so far;
 * otherwise it passes the request on.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 * Settles a request that has no scope left to ask (none it named is known to the SDK): it is
 * authorised as the records already folded into it say, without a dialog.
 */
class ScopeCheckAutoAuthorizeChainNode : AbsScopeChainNode() {
    override fun process(param: ScopeRequestChainParam) {
        if (param.scopeRequest.requestScopeList.isEmpty()) {
            // Answers directly rather than through callbackOrNext, so the result carries no reason
            // or scope string.
            param.chainCallback?.onRequestDone(ScopeRequestChainResult().apply { allow = param.allow })
        } else {
            nextNode?.process(param)
        }
    }
}
