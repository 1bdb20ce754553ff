package com.syvonix.lib.applet.net

import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Opens web sockets through [client] (its timeouts, certificate checks and ping interval).
 */
class WebSocketFactory(client: OkHttpClient) : WebSocket.Factory by client
