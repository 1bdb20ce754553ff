/*
 * Mutable result of one scope request: allow defaults to false, and reason and scopeString stay
 * null unless a deciding node fills them.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import com.syvonix.lib.applet.modules.applet_scope.AuthorizeReason

/**
 * The outcome of a scope request: whether it is allowed and, when a dialog decided it, why and for
 * which scope.
 */
class ScopeRequestChainResult {
    var allow = false
    var reason: AuthorizeReason? = null
    var scopeString: String? = null
}
