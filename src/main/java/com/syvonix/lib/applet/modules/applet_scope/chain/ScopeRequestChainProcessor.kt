/*
 * Links scope chain nodes into a singly linked list and starts each request at its head.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import com.syvonix.lib.applet.modules.applet_scope.chain.node.AbsScopeChainNode

/**
 * Runs a scope request through its nodes in the order they were added; each node settles the
 * request or hands it to the next.
 */
class ScopeRequestChainProcessor {

    private val nodes = mutableListOf<AbsScopeChainNode>()

    fun addNode(node: AbsScopeChainNode) {
        // Linking the old tail to the new node makes the order of adding the order of processing;
        // with no nodes, start runs nothing.
        nodes.lastOrNull()?.nextNode = node
        nodes.add(node)
    }

    fun start(param: ScopeRequestChainParam) {
        nodes.firstOrNull()?.process(param)
    }
}
