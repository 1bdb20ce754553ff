package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.main.FinAppHomeActivity
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The network APIs (request, downloadFile, uploadFile, taskAbort) and the web socket APIs, called
 * through the service's bridge of an applet whose store release allows the loopback server's
 * domain, against a MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NetworkApisTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        RecordingWebView.scripts.clear()
        // Requests queued by an earlier test would otherwise come out of poll before this test's
        // own.
        requests.clear()
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun requestDownloadUploadAndAbort() {
        val screen = AppletRun.startReady(APP_ID)

        // request: GET with a header, POST with a JSON body.
        val get = JSONObject(ask(screen, "request", """{"url":"$base/get?x=1","header":{"X-Test":"a"},"taskId":"r1"}"""))
        assertEquals(200, get.getInt("statusCode"))
        assertEquals("got /get?x=1", get.getString("data"))
        assertEquals("yes", get.getJSONObject("header").getString("X-Served"))
        // poll waits up to 5 seconds and returns null on timeout, and the !! then fails the test.
        val getSeen = requests.poll(5, TimeUnit.SECONDS)!!
        assertEquals("GET", getSeen.method)
        assertEquals("a", getSeen.getHeader("X-Test"))
        // The applet sends its own browser-style User-Agent, not okhttp's default.
        assertTrue(getSeen.getHeader("User-Agent")!!.startsWith("Mozilla/5.0"))

        val post = JSONObject(ask(screen, "request",
            """{"url":"$base/post","method":"POST","header":{"content-type":"application/json"},"data":"{\"k\":1}"}"""))
        assertEquals(200, post.getInt("statusCode"))
        val postSeen = requests.poll(5, TimeUnit.SECONDS)!!
        assertEquals("POST", postSeen.method)
        assertEquals("{\"k\":1}", postSeen.body.readUtf8())
        assertTrue(postSeen.getHeader("Content-Type")!!.startsWith("application/json"))

        // downloadFile: the body lands in the applet's temp folder, named by a finfile:// path.
        val download = JSONObject(ask(screen, "downloadFile", """{"url":"$base/files/a.txt","taskId":"d1"}"""))
        val tempPath = download.getString("tempFilePath")
        assertTrue(tempPath, tempPath.startsWith("finfile://tmp_") && tempPath.endsWith("a.txt"))
        // This is the folder the applet writes into, so taking the prefix off the path gives the
        // file's place in it.
        val tempDir = AppletTempDirProvider.createByAppConfig(screen, screen.finAppletContainer.appConfig).getDirForWrite()
        assertEquals("content of a", File(tempDir, tempPath.removePrefix("finfile://")).readText())
        // A header value okhttp cannot send fails the download.
        assertEquals(
            "{\"errMsg\":\"Unexpected char 0xe9 at 0 in X-Test value: é\"}",
            ask(screen, "downloadFile", """{"url":"$base/files/b.txt","header":{"X-Test":"é"}}""")
        )
        // The request for /files/a.txt is still queued and would otherwise be what the upload's
        // poll returns; the b.txt download failed before being sent, so it added nothing.
        requests.clear()

        // uploadFile: a temp file goes up as a multipart part, with the form data.
        File(tempDir, "tmp_up.txt").writeText("upload me")
        val upload = JSONObject(ask(screen, "uploadFile",
            """{"url":"$base/upload","filePath":"finfile://tmp_up.txt","name":"file","formData":{"k":"v"}}"""))
        assertEquals(200, upload.getInt("statusCode"))
        assertEquals("uploaded", upload.getString("data"))
        val uploadSeen = requests.poll(5, TimeUnit.SECONDS)!!
        assertTrue(uploadSeen.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val multipart = uploadSeen.body.readUtf8()
        assertTrue(multipart, multipart.contains("name=\"file\"; filename=\"tmp_up.txt\"") && multipart.contains("upload me"))
        assertTrue(multipart, multipart.contains("name=\"k\"") && multipart.contains("v"))

        // taskAbort: a request still waiting for its answer ends as aborted.
        val view = serviceView(screen)
        // This call goes straight through the bridge rather than ask, because its answer comes
        // only after the abort; ids 501 and 502 stay apart from ask's, which start at 2001.
        bridge(view).invokeHandler("request", """{"url":"$base/slow","taskId":"slow1"}""", "501")
        // The abort must reach a request already in flight, so the test waits until the server has
        // seen /slow.
        waitFor { requests.any { it.path == "/slow" } }
        bridge(view).invokeHandler("taskAbort", """{"taskId":"slow1","type":"request"}""", "502")
        waitFor { RecordingWebView.scripts.any { it.contains("(501,") } }
        // The request's own callback, 501, ends with errMsg "abort".
        assertTrue(RecordingWebView.scripts.last { it.contains("(501,") }.contains("\"errMsg\":\"abort\""))
    }

    @Test
    fun aRequestOutsideTheAllowedDomainsIsRefused() {
        val screen = AppletRun.startReady(APP_ID)
        // localhost reaches the same server but is not in the domain list, which names only
        // 127.0.0.1.
        val url = "http://localhost:${server.port}/get"
        val before = server.requestCount
        assertEquals(
            "request:fail url not in domain list $url",
            JSONObject(ask(screen, "request", """{"url":"$url"}""")).getString("errMsg")
        )
        // An unchanged request count shows nothing went out.
        assertEquals(before, server.requestCount)
    }

    @Test
    fun aWebSocketOpensEchoesAndCloses() {
        val screen = AppletRun.startReady(APP_ID)
        // The socket uses the allowed host and port; the dispatcher upgrades /ws to the echo
        // listener.
        val ws = "ws://127.0.0.1:${server.port}/ws"

        assertEquals("{\"errMsg\":\"createSocketTask:ok\"}", ask(screen, "createSocketTask", """{"url":"$ws","socketId":"s1"}"""))
        waitForEvent("onSocketOpen", "\"socketId\":\"s1\"")

        assertEquals("{\"errMsg\":\"sendSocketMessage:ok\"}", ask(screen, "sendSocketMessage", """{"socketId":"s1","data":"hi"}"""))
        waitForEvent("onSocketMessage", "\"data\":\"echo:hi\"")
        // A payload flagged as Base64 that is not Base64 (one byte short) fails the send.
        assertEquals("{\"errMsg\":\"bad base-64\"}", ask(screen, "sendSocketMessage", """{"socketId":"s1","data":"hello","isBase64":true}"""))

        // The echo listener answers a close with the same code and reason, so onSocketClose
        // carries 3001 and "bye".
        assertEquals("{\"errMsg\":\"closeSocket:ok\"}", ask(screen, "closeSocket", """{"socketId":"s1","code":3001,"reason":"bye"}"""))
        waitForEvent("onSocketClose", "\"code\":3001")
        assertTrue(RecordingWebView.scripts.last { it.contains("onSocketClose") }.contains("\"reason\":\"bye\""))

        // The socket is gone: sending to it fails.
        assertEquals(
            "{\"errMsg\":\"WebSocket with socketId s1 does not exist\"}",
            ask(screen, "sendSocketMessage", """{"socketId":"s1","data":"again"}""")
        )
    }

    /**
     * Calls [name] through the service's bridge and returns the JSON its callback gets, read from
     * every script the service evaluated (events may come after the answer in the same turn).
     */
    private fun ask(screen: FinAppHomeActivity, name: String, params: String): String {
        val id = (++callbackIds).toString()
        bridge(serviceView(screen)).invokeHandler(name, params, id)
        waitFor { RecordingWebView.scripts.any { it.contains("($id,") } }
        return RecordingWebView.scripts.first { it.contains("($id,") }.substringAfter("($id,").removeSuffix(")")
    }

    private fun waitForEvent(event: String, part: String) =
        waitFor { RecordingWebView.scripts.any { it.contains("subscribeHandler('$event'") && it.contains(part) } }

    companion object {
        const val APP_ID = "net_app"

        private var callbackIds = 2000

        /**
         * One server serves every test in the class and is started once before them.
         */
        private val server = MockWebServer()
        private val requests = LinkedBlockingQueue<RecordedRequest>()
        /**
         * This is a getter because the port is known only after the server starts.
         */
        private val base get() = "http://127.0.0.1:${server.port}"

        /** Echoes each text message back as "echo:<text>" and answers a close with the same close. */
        private val echo = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("echo:$text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            // Nothing is sent on open; the first message comes from the applet.
            override fun onOpen(webSocket: WebSocket, response: Response) {}
        }

        /** The loopback server, then the store, whose release of the applet allows only its host and port. */
        @BeforeClass
        @JvmStatic
        fun startServers() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!
                    // Socket upgrades are answered before queueing, so the socket test adds
                    // nothing to requests.
                    if (path == "/ws") return MockResponse().withWebSocketUpgrade(echo)
                    requests.add(request)
                    return when {
                        path.startsWith("/files/") -> MockResponse().setBody("content of a")
                        path == "/upload" -> MockResponse().setBody("uploaded")
                        // NO_RESPONSE keeps the request open without an answer, which gives
                        // taskAbort something to abort.
                        path == "/slow" -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                        else -> MockResponse().setBody("got $path").addHeader("X-Served", "yes")
                    }
                }
            }
            server.start()
            // store returns where the applet's data lives; its release JSON is read back from
            // applets/<id>.json under dataDir.
            val store = AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
            val applet = File(store.dataDir, "applets/$APP_ID.json")
            val json = JSONObject(applet.readText())
            json.getJSONObject("info").put("appRuntimeDomain", JSONObject()
                .put("service", JSONObject().put("domains", org.json.JSONArray().put("http://127.0.0.1:${server.port}"))))
            applet.writeText(json.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.shutdown()
    }
}
