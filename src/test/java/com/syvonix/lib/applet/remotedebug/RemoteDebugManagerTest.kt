/*
 * Starts an applet of type remoteDebug whose debug info points at a local MockWebServer. The
 * server upgrades requests on /debug to a WebSocket and refuses other paths with 404. Frames the
 * app sends are collected in received and the close codes in closedBy, and the open socket is kept
 * so the test can push frames to the app. Messages meant for the debugger engine are observed
 * through a main-looper Handler given to RemoteDebugManager. Session endings are checked by the
 * text of the dialog shown.
 */
package com.syvonix.lib.applet.remotedebug

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.AppletProcessStarter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.widget.ConfirmDialog
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A remote-debug applet (its debug info naming a debugging server on loopback) joins its channel on
 * the server; the server's DevTools message for the runtime reaches the handler the debugger engine
 * attaches, and the peer's leaving ends the session with the disconnected dialog.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugManagerTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        // The server's collections and socket live in the companion for the whole class, so each
        // test starts them empty.
        received.clear()
        closedBy.clear()
        serverSocket = null
    }

    @After
    fun endAppletProcess() {
        // The manager is process-wide, so its session is stopped explicitly after every test.
        RemoteDebugManager.stop()
        // The session's exit dialog goes with the test (the manager lives on in the process).
        ShadowDialog.getLatestDialog()?.dismiss()
        // Running the main looper lets the dismissal and any pending posts finish before the
        // process ends.
        shadowOf(Looper.getMainLooper()).idle()
        AppletRun.endAppletProcess()
    }

    @Test
    fun theAppletJoinsItsChannelAndTheServersMessagesReachTheEngine() {
        // The URL names the /debug path, the only one the server upgrades.
        startRemoteDebug(listOf("ws://127.0.0.1:${server.port}/debug"))
        waitFor { received.isNotEmpty() }
        // The app's first frame is a type 1 join carrying the channel id from its debug info.
        assertEquals("""{"type":1,"data":{"channelId":"ch-1"}}""", received[0])

        // What the debugger engine attaches: the runtime's DevTools traffic goes to it.
        val engineMessages = CopyOnWriteArrayList<Pair<Int, Any?>>()
        // The Handler runs on the main looper and records each Message's what and obj; returning
        // true marks the message as handled.
        RemoteDebugManager.setHandler(Handler(Looper.getMainLooper()) { engineMessages.add(it.what to it.obj); true })
        val cdp = """{"id":3,"method":"Runtime.evaluate","params":{"expression":"1+1"}}"""
        // A type 0 frame targeted at "runtime" carries a DevTools command as its data.
        serverSocket!!.send("""{"type":0,"data":{"target":"runtime","data":$cdp}}""")
        waitFor { engineMessages.isNotEmpty() }
        // The command arrives as what 1, with obj being the command serialized again; comparing
        // against JSONObject(cdp).toString() keeps the check independent of the original spacing.
        assertEquals(1, engineMessages[0].first)
        assertEquals(JSONObject(cdp).toString(), engineMessages[0].second)

        // The IDE left the channel: the engine is told, the session ends and the user is asked to leave.
        serverSocket!!.send("""{"type":2,"data":{"event":"peerSocketClosed","data":{"channelId":"ch-1"}}}""")
        // The peer's leaving reaches the engine as what 5. The disconnected dialog then shows, and
        // the app closes its socket with 1000, the WebSocket normal-closure code, which the server
        // records in onClosing.
        waitFor { engineMessages.any { it.first == 5 } }
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTitle(R.string.fin_applet_remote_debug_disconnected)
        waitFor { closedBy.contains(1000) }
    }

    @Test
    fun noServerToReachOrNoneNamedEndsTheSessionWithItsDialog() {
        // The /refused path gets a 404 instead of an upgrade, so the connection fails and the
        // failure dialog appears.
        startRemoteDebug(listOf("ws://127.0.0.1:${server.port}/refused"))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTitle(R.string.fin_applet_remote_debug_connect_failure)
        // The failure dialog is dismissed, so the next wait sees only a dialog shown by the second
        // start.
        ShadowDialog.getLatestDialog().dismiss()

        // With no URL named at all, the session ends as an illegal argument.
        startRemoteDebug(emptyList())
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTitle(R.string.fin_applet_remote_debug_illegal_argument)
    }

    private fun assertTitle(id: Int) {
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        val texts = mutableListOf<String>()
        // Every TextView in the dialog's view tree is gathered, so the title is found wherever the
        // layout puts it.
        fun collect(v: android.view.View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        // If the title is missing, the failure message lists every text that was gathered.
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(id)))
    }

    /** Starts the applet as a remote-debug build whose debug info names [urls] for channel "ch-1". */
    private fun startRemoteDebug(urls: List<String>): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        val info = FinAppInfo().apply {
            appId = APP_ID
            appType = "remoteDebug"
            finStoreConfig = FinAppClient.getFinAppConfig()!!.finStoreConfigs!![0]
            debugInfo = FinAppInfo.DebugInfo("ch-1", urls)
        }
        // Activity intents started earlier are drained, so the next one read after start() is the
        // screen the starter launched.
        while (shadowOf(app).nextStartedActivity != null) continue
        AppletProcessStarter.start(app, info)
        // The screen is built from that intent and taken through its lifecycle with setup().
        val screen = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The applet counts as ready once its app service exists.
        waitFor { screen.finAppletContainer.appService != null }
        return screen
    }

    companion object {
        const val APP_ID = "remote_debug_app"

        private val server = MockWebServer()
        private val received = CopyOnWriteArrayList<String>()
        private val closedBy = CopyOnWriteArrayList<Int>()
        /**
         * Written on the server's socket thread in onOpen and read on the test thread, hence
         * volatile.
         */
        @Volatile
        private var serverSocket: WebSocket? = null

        /** The debugging server: keeps what the app sends on "/debug"; anything else is refused. */
        @BeforeClass
        @JvmStatic
        fun startServers() {
            // Only /debug is upgraded to a WebSocket; any other path answers 404.
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.path == "/debug") MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            serverSocket = webSocket
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            received.add(text)
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            closedBy.add(code)
                            // Answering with the same code and reason completes the close
                            // handshake on the server's side.
                            webSocket.close(code, reason)
                        }
                    }) else MockResponse().setResponseCode(404)
            }
            server.start()
            // The one-page applet package is stored once for both tests.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }
}
