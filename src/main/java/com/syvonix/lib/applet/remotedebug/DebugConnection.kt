/*
 * Serves OkHttp as both its Dns and its SocketFactory, so the HTTP and web socket traffic to the
 * debugger endpoints runs over Android local sockets. lookup turns the socket name in a URL's host
 * into a loopback InetAddress that still carries that name. OkHttp then creates an unconnected
 * LocalSocketAdapter and connects it to an address built from that InetAddress. The adapter takes
 * the address's host string as the local socket name and ignores the port.
 */
package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * How the remote debugger reaches the DevTools endpoints of this process: they listen on local
 * (abstract) sockets, not on the network. A URL names the socket as its host ([createUrl]); the
 * host is "resolved" to a loopback address that keeps the name, and each socket made here connects
 * to the local socket of that name.
 */
internal class DebugConnection : SocketFactory(), Dns {

    /** "http://<socket name>/<kind>[/<type>/<id>]", as OkHttp takes it (web sockets too). */
    fun createUrl(socketName: String, kind: String, type: String?, id: String?): String =
        if (type != null && id != null) "http://$socketName/$kind/$type/$id" else "http://$socketName/$kind"

    /**
     * No real DNS query is made. getByAddress keeps hostname inside the returned address, and that
     * name later becomes the local socket name. The loopback bytes are never dialed.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        listOf(InetAddress.getByAddress(hostname, byteArrayOf(127, 0, 0, 1)))

    /**
     * Returned unconnected, so OkHttp connects it later through connect(endpoint, timeout).
     */
    override fun createSocket(): Socket = LocalSocketAdapter()

    /**
     * createUnresolved keeps host as the host string without resolving it, so the name reaches
     * connect unchanged.
     */
    override fun createSocket(host: String, port: Int): Socket = LocalSocketAdapter().also { it.connect(InetSocketAddress.createUnresolved(host, port)) }

    /**
     * The local bind address and port are ignored, because a local socket has none to bind.
     */
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket = createSocket(host, port)

    /**
     * hostName gives back the socket name that lookup stored in the address.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket = createSocket(host.hostName, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address.hostName, port)

    /** A socket that connects to the local socket its address names (the host name). */
    private class LocalSocketAdapter : Socket() {
        // The wrapped local socket does all the I/O. The base Socket is never connected, so its
        // streams and state are not used.
        private val local = LocalSocket()
        // These flags track state here because the base Socket's own connected and closed state
        // never changes.
        private var connected = false
        private var closed = false

        // The timeout and the port are ignored. An endpoint that is not an InetSocketAddress fails
        // the cast with a ClassCastException.
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val name = (endpoint as InetSocketAddress).hostString
            // LocalSocketAddress with only a name uses the abstract namespace, which matches where
            // the DevTools endpoints listen.
            local.connect(LocalSocketAddress(name))
            connected = true
        }

        override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)

        override fun getInputStream(): InputStream = local.inputStream

        override fun getOutputStream(): OutputStream = local.outputStream

        override fun isConnected(): Boolean = connected

        override fun isClosed(): Boolean = closed

        // The read timeout goes straight to the local socket.
        override fun setSoTimeout(timeout: Int) {
            local.soTimeout = timeout
        }

        override fun shutdownInput() = local.shutdownInput()

        override fun shutdownOutput() = local.shutdownOutput()

        // closed is set first, so isClosed reports true even if closing the local socket throws.
        override fun close() {
            closed = true
            local.close()
        }
    }
}
