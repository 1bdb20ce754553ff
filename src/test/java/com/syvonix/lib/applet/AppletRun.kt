/*
 * Drives an applet end to end under Robolectric. store writes the applet archive and the framework
 * where the store fixture serves them, and startAppletProcess starts the app as if it ran in the
 * applet process. launch and start then open the applet screen. Because Robolectric runs no
 * script, serviceReady, call, answer and answerSync play the service script's part by calling the
 * bridge object directly and reading back the scripts the engine evaluates. waitFor and
 * EngineScripts run the main looper so posted work happens.
 */
package com.syvonix.lib.applet

import android.app.ActivityManager
import android.os.Looper
import android.webkit.ValueCallback
import android.os.Process
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.AppletProcessStarter
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.stubs.store.StoreServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import android.webkit.WebView as SystemWebView

/**
 * An applet run behind the SDK-key check, as the tests of the applet's APIs need it: the store
 * serving the applet's [files] (with the framework stand-in), the applet process started, the
 * screen started as the manager starts it once the check has passed, and the framework's part
 * played (Robolectric's web view runs no script): the service's start and ready, and API calls
 * through the service web view's bridge object, their answers read back from what the engine sends.
 */
object AppletRun {

    /**
     * Fetched on each use, so each test gets its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The plainest applet: its service page, an app-config and one page. */
    val ONE_PAGE = mapOf(
        "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
        "app-config.json" to """{"pages": ["pages/home/index"]}""",
        "pages/home/index.html" to "<html>home</html>"
    )

    /** The store serving applet [appId] made of [files] (paths under the applet's `source/`). */
    fun store(appId: String, files: Map<String, String>): StoreFixture {
        val store = StoreFixture(appId)
        // The framework comes from stubs/framework, relative to the working directory.
        StoreServer.putFramework(store.dataDir, File("stubs/framework"), "2.1.0", 1)
        // Entries go under source/: "pages/home/index.html" becomes "source/pages/home/index.html"
        // inside appId.zip.
        File(store.dataDir, "$appId.zip").writeBytes(passwordZip(appId, files.mapKeys { "source/${it.key}" }))
        // A process-wide property, so the last store made sets the URL.
        System.setProperty("smallapp.apiUrl", store.url)
        return store
    }

    /** SmallApp started in the applet process (it hands over its extension APIs), bound to the host. */
    fun startAppletProcess() {
        StoreFixture.bindHostServiceOnWifi(app)
        // Reports a process named the package name plus the applet suffix under this test's own
        // pid, so code that asks for its process name sees the applet process.
        val process = ActivityManager.RunningAppProcessInfo(
            app.packageName + FinAppClient.APPLET_PROCESS_SUFFIX, Process.myPid(), null
        )
        // Set before onCreate, so the application starts as it would in that process.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        app.onCreate()
    }

    /** The applet process ends: the next test's host process has no applet config. */
    fun endAppletProcess() {
        // A static field, hence set on null, reached by reflection; the next test finds no config.
        FinAppEnv::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }.set(null, null)
    }

    /** Starts applet [appId] as the manager does once the key check has passed; waits for the service load. */
    fun start(appId: String): FinAppHomeActivity {
        val screen = launch(appId)
        // appService can be null at first; the wait goes on until its web view has had
        // loadDataWithBaseURL called.
        waitFor { screen.finAppletContainer.appService?.let { shadowOf(systemWebView(it)).lastLoadDataWithBaseURL } != null }
        return screen
    }

    /** Starts applet [appId]'s screen as the manager does once the key check has passed, waiting for nothing. */
    fun launch(appId: String): FinAppHomeActivity {
        val info = FinAppInfo().apply {
            this.appId = appId
            appType = "release"
            // The !! fails with NullPointerException when no config or no store configs are set,
            // so the config has to exist before launch.
            finStoreConfig = FinAppClient.getFinAppConfig()!!.finStoreConfigs!![0]
        }
        // Drains the activities started earlier, so the next intent read is the one
        // AppletProcessStarter.start asks for.
        while (shadowOf(app).nextStartedActivity != null) continue
        AppletProcessStarter.start(app, info)
        // setup takes the activity through create, start and resume with that intent.
        val controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        return controller.get().also { controllers[it] = controller }
    }

    /**
     * Weak keys, so a screen its test no longer holds also releases its controller.
     */
    private val controllers = java.util.WeakHashMap<FinAppHomeActivity, org.robolectric.android.controller.ActivityController<FinAppHomeActivity>>()

    /** The controller that started [screen] (to pause, resume or stop it). */
    fun controller(screen: FinAppHomeActivity) = controllers.getValue(screen)

    /** Starts applet [appId] and plays service.js's start and ready: the first page opens. */
    fun startReady(appId: String): FinAppHomeActivity = start(appId).also { serviceReady(it) }

    /** What service.js does once its page has loaded: start and ready, with the applet's config. */
    fun serviceReady(screen: FinAppHomeActivity) {
        val core = bridge(serviceView(screen))
        // Reads the config from the applet's unpacked source, the app-config.json given to store.
        val config = File(screen.finAppletContainer.appConfig.getMiniAppSourcePath(screen), "app-config.json").readText()
        // Start comes before ready, each with the same config and an empty list.
        core.publishHandler(AppService.CUSTOM_EVENT_SERVICE_START, config, "[]")
        core.publishHandler(AppService.CUSTOM_EVENT_SERVICE_READY, config, "[]")
        // Finished once the container has a current page.
        waitFor { screen.finAppletContainer.currentPage() != null }
    }

    /**
     * The !! fails while the container has no service; start waits for one.
     */
    fun serviceView(screen: FinAppHomeActivity): SystemWebView = systemWebView(screen.finAppletContainer.appService!!)

    /** Calls the API [name] as ServiceJSBridge.invoke does; returns the script the engine answers with. */
    fun call(view: SystemWebView, name: String, callbackId: String, params: String = "{}"): String {
        // Remembered so that a script left over from an earlier call is not taken as this call's
        // answer.
        val before = shadowOf(view).lastEvaluatedJavascript
        bridge(view).invokeHandler(name, params, callbackId)
        // An answer is a script containing "(<id>,", with the callback id as its first argument.
        waitFor { shadowOf(view).lastEvaluatedJavascript.let { it != before && it.contains("($callbackId,") } }
        return shadowOf(view).lastEvaluatedJavascript
    }

    /** Calls the API [name] of [screen]'s service and returns its answer, the JSON the callback gets. */
    fun answer(screen: FinAppHomeActivity, name: String, params: String = "{}"): String {
        // Ids count up from 1001, one per call, across every test in the same JVM.
        val id = (++callbackIds).toString()
        // Keeps only the JSON: a script ending in (1001,{"errMsg":"ok"}) gives {"errMsg":"ok"}.
        return call(serviceView(screen), name, id, params).substringAfter("($id,").removeSuffix(")")
    }

    /** Calls the synchronous API [name] as ServiceJSBridge.invokeSync does; returns its answer. */
    fun answerSync(screen: FinAppHomeActivity, name: String, params: String = "{}"): String? =
        bridge(serviceView(screen)).invokeHandlerSync(name, params)

    private var callbackIds = 1000

    /**
     * Records every script the engine evaluates in the service web view [view], in order, while
     * [pumpUntil] runs the main looper: the engine's answers and its events.
     */
    class EngineScripts(val view: SystemWebView) {
        /** The scripts evaluated so far that no one has taken. */
        val scripts = mutableListOf<String>()
        /**
         * Starts from the script already evaluated last, so only later scripts are recorded.
         */
        private var lastScript: String? = shadowOf(view).lastEvaluatedJavascript

        /**
         * Runs the main looper one task at a time, recording each script the engine evaluates, until
         * one matches [match] (up to 10 s); returns it.
         */
        fun pumpUntil(match: (String) -> Boolean): String {
            val looper = shadowOf(Looper.getMainLooper())
            // Ten seconds of wall time, not of the looper's clock.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                record()
                // Returns the first match in evaluation order; non-matching scripts stay in the
                // list for later take calls.
                scripts.firstOrNull(match)?.let { return it }
                check(System.currentTimeMillis() < end) { "timed out; evaluated: $scripts" }
                // When idle, sleeps so other threads can post work. Otherwise it runs one task, so
                // record can see a script before the next one replaces it.
                if (looper.isIdle) {
                    Thread.sleep(10)
                } else {
                    looper.runOneTask()
                }
            }
        }

        /** Takes the first script recorded that matches [match], waiting for it as [pumpUntil] does. */
        fun take(match: (String) -> Boolean): String = pumpUntil(match).also { scripts.remove(it) }

        /** Records the script the engine evaluated last, when it is a new one. */
        fun record() {
            val js = shadowOf(view).lastEvaluatedJavascript
            // Compared by identity: the same string object is not recorded twice, while a new
            // string with equal text is.
            if (js != null && js !== lastScript) {
                lastScript = js
                scripts += js
            }
        }
    }

    /**
     * The object the engine added to the web view under FinWebView.JS_INTERFACE_NAME, as a page
     * script would reach it.
     */
    fun bridge(view: SystemWebView) = shadowOf(view).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME) as FinWebView.JsInterface

    /**
     * error throws IllegalStateException when the tree holds no web view.
     */
    fun systemWebView(root: View): SystemWebView = findSystemWebView(root) ?: error("no web view in $root")

    private fun findSystemWebView(view: View): SystemWebView? = when (view) {
        is SystemWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSystemWebView(view.getChildAt(it)) }
        else -> null
    }

    /** Waits up to 10 s for [condition], running the main looper's posted work meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Checked before each round, so a condition that already holds returns without
            // waiting.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the looper's clock by 20 ms, running the posted tasks that fall due; the
            // sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * The system web view, keeping every script it is given to evaluate (a test names it in its
     * `@Config(shadows)`): answers and events the engine sends, in order.
     */
    @Implements(SystemWebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Recorded before the usual handling, so this list and the shadow's last script agree.
            scripts.add(script)
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * Shared by all web views and tests, and nothing here clears it. CopyOnWriteArrayList
             * lets a test read it while another thread adds.
             */
            val scripts = CopyOnWriteArrayList<String>()
        }
    }

    /** The applet archive as the store serves it: a zip with the applet's password. */
    fun passwordZip(appId: String, entries: Map<String, String>): ByteArray {
        // The password is the MD5 of "miniprogram" plus the app id, written as 32 lowercase hex
        // digits; %032x keeps leading zeros that BigInteger's own string would drop.
        val password = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest("miniprogram$appId".toByteArray())))
        // Only a fresh path is needed: the empty temp file is deleted so ZipFile creates a new
        // archive there.
        val tmp = Files.createTempFile("zip", ".zip").toFile().also { it.delete() }
        ZipFile(tmp, password.toCharArray()).use { zip ->
            entries.forEach { (n, c) ->
                zip.addStream(c.byteInputStream(), ZipParameters().apply {
                    // Each entry is encrypted with standard zip encryption and stored under its
                    // path.
                    isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD; fileNameInZip = n
                })
            }
        }
        // Read after use has closed the archive, so the bytes are complete.
        return tmp.readBytes()
    }
}
