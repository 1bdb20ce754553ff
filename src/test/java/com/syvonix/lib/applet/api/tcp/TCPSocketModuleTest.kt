/*
 * Exercises the TCP socket APIs end to end over real sockets on loopback. The first test installs
 * a process-wide ProxySelector that sends the connection for the remote address through a SOCKS 5
 * handshake on a loopback server. A background thread queues that server's accepted sockets as
 * peers. The finally block restores the selector and closes the server, so later tests keep the
 * default. Each call is matched to its answer by a unique callback id, and socket news is taken
 * from the onTCPEvent scripts the engine evaluated.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.serviceView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The TCP socket names, called through the service's bridge of an applet started behind the key
 * check, against servers on loopback; the socket's news comes back as the engine's onTCPEvent
 * events. The SDK refuses this device's own addresses, so the peer that accepts the applet's
 * messages stands, as a SOCKS proxy on loopback, for a remote address (TEST-NET-3) that is never reached.
 */
@RunWith(RobolectricTestRunner::class)
class TCPSocketModuleTest {

    /** Every script the engine evaluated in the service web view, in order. */
    private lateinit var engine: AppletRun.EngineScripts
    private val view get() = engine.view
    /**
     * Each answer takes the next id, starting at 5001, so its callback script can be told apart
     * from all others.
     */
    private var callbackIds = 5000

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun socketsConnectSendReceiveAndCloseAsEngineEvents() {
        engine = AppletRun.EngineScripts(serviceView(AppletRun.startReady(APP_ID)))
        val peers = LinkedBlockingQueue<Socket>()
        val peerServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Accepts until the server closes; accept then throws and runCatching ends the thread
        // quietly. A peer is queued only after its handshake, so a socket taken from the queue
        // carries the tunnelled data.
        Thread { runCatching { while (true) peers.put(socksHandshake(peerServer.accept())) } }.start()
        val defaultSelector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Only the remote host is proxied; every other URI gets the previous selector's
            // answer.
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == REMOTE) listOf(Proxy(Proxy.Type.SOCKS, peerServer.localSocketAddress)) else defaultSelector.select(uri)

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
        try {
            assertEquals("""{"errMsg":"createTCPSocket:ok"}""", answer("createTCPSocket", """{"socketId":"s1"}"""))
            // An ok answer means the connect was started; the onConnect event below reports that
            // it succeeded.
            assertEquals("""{"errMsg":"connectTCPSocket:ok"}""", answer("connectTCPSocket", """{"socketId":"s1","address":"$REMOTE","port":${peerServer.localPort}}"""))
            assertEquals("""{"type":"onConnect","socketId":"s1"}""", event("onConnect", "s1").toString())
            // Waits up to 10 seconds for a finished handshake; !! fails the test if none arrived.
            val peer = peers.poll(10, TimeUnit.SECONDS)!!

            assertEquals("""{"errMsg":"sendTCPMessage:ok"}""", answer("sendTCPMessage", """{"socketId":"s1","message":"${base64("hello")}"}"""))
            val received = ByteArray(5)
            // readFully blocks until all 5 decoded bytes of the message have arrived.
            DataInputStream(peer.getInputStream()).readFully(received)
            assertEquals("hello", String(received))

            peer.getOutputStream().write("world".toByteArray())
            val message = event("onMessage", "s1").getJSONObject("payload")
            // Incoming bytes come back base-64 encoded, and size counts the decoded bytes: world
            // is 5.
            assertEquals("world", String(Base64.decode(message.getString("message"), Base64.DEFAULT)))
            assertEquals(5, message.getInt("size"))
            // remoteInfo names the address and port that were asked for, not the loopback proxy
            // that carried the data.
            assertEquals("""{"address":"$REMOTE","port":${peerServer.localPort},"family":"IPv4","size":5}""", message.getJSONObject("remoteInfo").toString())

            assertEquals("""{"errMsg":"closeTCPSocket:ok"}""", answer("closeTCPSocket", """{"socketId":"s1"}"""))
            assertEquals("""{"type":"onClose","socketId":"s1"}""", event("onClose", "s1").toString())
            // -1 is the end of the stream: closing the socket closed the tunnel to the peer.
            assertEquals(-1, peer.getInputStream().read())
        } finally {
            ProxySelector.setDefault(defaultSelector)
            peerServer.close()
        }
    }

    @Test
    fun theDevicesOwnAddressesAndUnknownSocketsAreRefused() {
        engine = AppletRun.EngineScripts(serviceView(AppletRun.startReady(APP_ID)))
        // This server is never connected to. Its open loopback port makes the refusals show the
        // address check rather than a closed port.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            answer("createTCPSocket", """{"socketId":"s1"}""")
            assertEquals("""{"errMsg":"TCP Socket with socketId s1 already exist"}""", answer("createTCPSocket", """{"socketId":"s1"}"""))
            assertEquals("""{"errMsg":"TCP Socket with socketId s9 does not exist"}""", answer("connectTCPSocket", """{"socketId":"s9","address":"$REMOTE","port":40000}"""))
            assertEquals("""{"errMsg":"TCP Socket with socketId s9 does not exist"}""", answer("sendTCPMessage", """{"socketId":"s9","message":"${base64("x")}"}"""))
            // hello is not valid base-64, so the send to an existing socket fails at once.
            assertEquals("""{"errMsg":"bad base-64"}""", answer("sendTCPMessage", """{"socketId":"s1","message":"hello"}"""))

            // A loopback address is refused before connecting.
            answer("connectTCPSocket", """{"socketId":"s1","address":"127.0.0.1","port":${server.localPort}}""")
            assertEquals(
                """{"errMsg":"connect fail: invalid address 127.0.0.1:${server.localPort}","errCode":-4}""",
                event("onError", "s1").getJSONObject("payload").toString()
            )
            // So is a port under 1025.
            answer("connectTCPSocket", """{"socketId":"s1","address":"$REMOTE","port":80}""")
            // s1 already has an onError for the loopback address, so the filter picks the one that
            // names port 80.
            assertEquals(-4, event("onError", "s1") { it.contains("$REMOTE:80") }.getJSONObject("payload").getInt("errCode"))

            // 0.0.0.0 is no loopback address, but it is this device: refused as well.
            answer("createTCPSocket", """{"socketId":"s2"}""")
            answer("connectTCPSocket", """{"socketId":"s2","address":"0.0.0.0","port":${server.localPort}}""")
            assertEquals(
                """{"errMsg":"connect fail: invalid address 0.0.0.0:${server.localPort}","errCode":-4}""",
                event("onError", "s2").getJSONObject("payload").toString()
            )
            // Never connected: closing fails as an event and sends no onClose.
            assertEquals("""{"errMsg":"closeTCPSocket:ok"}""", answer("closeTCPSocket", """{"socketId":"s1"}"""))
            // The close error has errCode -1, unlike the -4 of the refused addresses.
            assertEquals(-1, event("onError", "s1") { it.contains("close socket") }.getJSONObject("payload").getInt("errCode"))
            // Once closed, its id is free for a new socket.
            assertEquals("""{"errMsg":"createTCPSocket:ok"}""", answer("createTCPSocket", """{"socketId":"s1"}"""))
        }
    }

    /** Calls the API [name] through the service's bridge; returns the JSON its callback gets. */
    private fun answer(name: String, params: String): String {
        // The callback script reads ServiceJSBridge.invokeCallbackHandler(5001,{...}). Dropping
        // everything up to "(5001," and the final ")" leaves the JSON.
        val id = (++callbackIds).toString()
        AppletRun.bridge(view).invokeHandler(name, params, id)
        val script = engine.pumpUntil { it.startsWith("ServiceJSBridge.invokeCallbackHandler($id,") }
        return script.substringAfter("($id,").removeSuffix(")")
    }

    /** The first onTCPEvent of [type] for [socketId] (whose payload passes [test]) that the engine evaluated. */
    private fun event(type: String, socketId: String, test: (String) -> Boolean = { true }): JSONObject {
        val script = engine.take {
            it.startsWith("ServiceJSBridge.subscribeHandler('onTCPEvent',") &&
                it.contains("\"type\":\"$type\"") && it.contains("\"socketId\":\"$socketId\"") && test(it)
        }
        // Strips the event name and the trailing ,0) to leave the event's JSON.
        return JSONObject(script.substringAfter("'onTCPEvent',").substringBeforeLast(",0)"))
    }

    /**
     * NO_WRAP keeps the encoding on one line, so it can sit inside a JSON string.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** Answers a SOCKS 5 client's greeting and CONNECT request as granted: the socket is then the peer. */
    private fun socksHandshake(socket: Socket): Socket {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        // Greeting: a version byte, then a count and that many method bytes, all skipped.
        input.readUnsignedByte()
        input.readFully(ByteArray(input.readUnsignedByte()))
        // Version 5, method 0: no authentication.
        output.write(byteArrayOf(5, 0))
        // Request header: version, command, reserved, address type. Type 1 is an IPv4 address of 4
        // bytes; any other type is read as 16 bytes.
        val request = ByteArray(4).also { input.readFully(it) }
        input.readFully(ByteArray(if (request[3].toInt() == 1) 4 else 16))
        // Then the 2-byte port, which is ignored: this socket is the peer, whatever was asked.
        input.readFully(ByteArray(2))
        // Reply: version 5, status 0 (granted), reserved, type 1, then a zero IPv4 address and a
        // zero port.
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        output.flush()
        return socket
    }

    companion object {
        const val APP_ID = "tcp_socket_app"

        /** A documentation address (TEST-NET-3) that no route leads to: only the SOCKS peer answers for it. */
        const val REMOTE = "203.0.113.5"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}
