/*
 * Supplies a shared factory that returns a new, empty, mutable list of socket clients on each
 * call.
 */
package com.syvonix.lib.applet.api.websocket

/**
 * 创建空的socket客户端列表
 */
internal class SocketListFactory : () -> MutableList<WebSocketClient> {
    companion object {
        val instance: () -> MutableList<WebSocketClient> = SocketListFactory()
    }

    override fun invoke(): MutableList<WebSocketClient> {
        return arrayListOf()
    }
}
