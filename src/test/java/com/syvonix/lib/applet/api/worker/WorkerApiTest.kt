/*
 * Checks the worker APIs with the recording web view shadow, which stores every script any web
 * view evaluates in a static list. Each test clears that list first. No script runs, so the test
 * finds the worker's web view in the screen's WorkerApi by reflection. It then fires the
 * page-finished callback itself and calls the worker's bridge as the worker script would. Message
 * delivery is followed by searching the recorded scripts.
 */
package com.syvonix.lib.applet.api.worker

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

/**
 * A worker made from one of the applet's scripts: its page loads the framework's worker script and
 * the applet's; the service's messages wait until it has loaded, then reach it; its messages come
 * back to the service tagged with its workerId. (Robolectric's web view runs no script: the test
 * plays the worker page's part, its load and its bridge call.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WorkerApiTest {

    @Before
    fun startAppletProcess() {
        AppletRun.startAppletProcess()
        // The list is static; without clearing, scripts from an earlier test could satisfy the
        // searches below.
        RecordingWebView.scripts.clear()
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun aWorkerRunsTheAppletsScriptAndMessagesGoBothWays() {
        val screen = AppletRun.startReady(APP_ID)
        val created = JSONObject(answer(screen, "createWorker", """{"scriptPath":"workers/echo.js"}"""))
        assertEquals("createWorker:ok", created.getString("errMsg"))
        // Kept as a Long because it is the key the reflection below looks up in the workers map.
        val workerId = created.getLong("workerId")

        val page = systemWebView(workerHost(screen, workerId))
        val loaded = shadowOf(page).lastLoadDataWithBaseURL
        val source = screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen)
        // The base URL is the applet's source folder with a trailing slash, so relative script
        // paths resolve inside it.
        assertEquals("file://${File(source).absolutePath}/", loaded.baseUrl)
        assertTrue(loaded.data.contains("src=\"../../../framework/script/worker.js\""))
        // That script, resolved against the page's base URL, is the installed framework's (where the page's interception serves from).
        val script = File(URI(loaded.baseUrl).resolve("../../../framework/script/worker.js").path)
        assertEquals(File(screen.finAppletContainer.appConfig.getFrameworkDir(screen), "script/worker.js"), script)
        assertTrue(script.isFile)
        assertTrue(loaded.data.contains("src=\"workers/echo.js\""))

        // Sent before the worker's page has loaded: it waits, then reaches the worker without the id.
        assertEquals("{\"errMsg\":\"postMessageToWorker:ok\"}",
            answer(screen, "postMessageToWorker", """{"workerId":$workerId,"text":"ping"}"""))
        // No WorkerBridge script yet: the message is held until the page has finished loading.
        assertTrue(RecordingWebView.scripts.none { it.contains("WorkerBridge") })
        // Firing onPageFinished by hand plays the page's load; it releases onWorkerReady and the
        // held message.
        shadowOf(page).webViewClient.onPageFinished(page, loaded.baseUrl)
        waitFor { RecordingWebView.scripts.any { it.contains("subscribeHandler('onWorkerReady'") } }
        assertTrue(RecordingWebView.scripts.contains("javascript:window.WorkerBridge.subscribeHandler('onWorkerMessage', {\"text\":\"ping\"})"))

        // What the worker posts comes to the service as onWorkerMessage with its workerId.
        AppletRun.bridge(page).invokeHandlerSync("postWorkerMessage", """{"text":"pong"}""")
        waitFor { RecordingWebView.scripts.any { it.contains("subscribeHandler('onWorkerMessage'") && it.contains("pong") } }
        // The last script containing pong is the one sent to the service, and it must carry the
        // worker's id.
        assertTrue(RecordingWebView.scripts.last { it.contains("pong") }.contains("\"workerId\":$workerId"))

        // Ended: it takes no more messages.
        assertEquals("{\"errMsg\":\"terminateWorker:ok\"}", answer(screen, "terminateWorker", """{"workerId":$workerId}"""))
        assertEquals("{\"errMsg\":\"postMessageToWorker:fail no worker $workerId\"}",
            answer(screen, "postMessageToWorker", """{"workerId":$workerId,"text":"late"}"""))
    }

    /** The worker [workerId]'s page, as the screen's WorkerApi holds it. */
    private fun workerHost(screen: com.syvonix.lib.applet.main.FinAppHomeActivity, workerId: Long): FinWebView {
        // The private apis field maps each API name to its handler; createWorker's handler is the
        // WorkerApi that holds the workers.
        val apis = ApisManager::class.java.getDeclaredField("apis").apply { isAccessible = true }
            .get(screen.finAppletContainer.apiEngine) as Map<*, *>
        val api = apis["createWorker"] as IApi
        // The workers map is keyed by the boxed Long id; a key of another type would miss, and !!
        // would throw.
        val host = (WorkerApi::class.java.getDeclaredField("workers").apply { isAccessible = true }.get(api) as Map<*, *>)[workerId]!!
        // Renaming any of these private members breaks this lookup at run time, not at compile
        // time.
        return WorkerHost::class.java.getDeclaredMethod("getWebView").apply { isAccessible = true }.invoke(host) as FinWebView
    }

    private fun systemWebView(view: FinWebView) = AppletRun.systemWebView(view)

    companion object {
        const val APP_ID = "worker_app"

        @BeforeClass
        @JvmStatic
        fun store() {
            // echo.js posts every message it receives straight back, though here the test plays
            // its reply.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE + ("workers/echo.js" to "worker.onMessage(function (m) { worker.postMessage(m); });"))
        }
    }
}
