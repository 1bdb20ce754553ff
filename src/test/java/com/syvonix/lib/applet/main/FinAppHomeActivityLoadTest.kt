/*
 * Drives FinAppHomeActivity under Robolectric through a real load against a StoreFixture that
 * serves a framework zip and password-protected applet zips. Each test starts the screen through
 * AppletProcessStarter and builds the activity from the intent it recorded. It then polls the
 * loader's state machine and ShadowLog until the expected state or log line appears, advancing the
 * main looper along with the wall clock. The fixture's request log shows what was downloaded.
 * After each test the static applet config is cleared by reflection, so a later test class sees a
 * host process without it.
 */
package com.syvonix.lib.applet.main

import android.os.Looper
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletAidlService
import com.syvonix.lib.applet.ipc.AppletProcessStarter
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.utils.AppFileUtils
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.math.BigInteger
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The applet screen, behind the SDK-key check: the screen is started as
 * [AppletProcessStarter] starts it once the check has passed, bound to the host's
 * [AppletAidlService], and loads from the stand-in store up to the hand-over to the applet's
 * service.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppHomeActivityLoadTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun bindHostServiceAndWifi() {
        StoreFixture.bindHostServiceOnWifi(app)
        // Cleared before each test so logged() sees only this test's lines.
        ShadowLog.clear()
    }

    /** The applet process ends: the next test class's host process has no applet config. */
    @After
    fun endAppletProcess() {
        // The field is static and private, so isAccessible is needed and set(null, null) writes it
        // without an instance.
        FinAppEnv::class.java.getDeclaredField("finAppConfig").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun anAppletNotYetDownloadedIsFetchedUnpackedAndHandedToItsService() {
        // get() returns the activity after setup() has created, started and resumed it.
        val screen = start("new_app").get()

        waitForState(screen, "FinAppletServiceLoadState")
        assertEquals(1, requests("/files/new_app.zip"))
        // The framework described by framework.json, version 2.1.0, is unpacked under the store's
        // name, and the applet source sits beside it.
        assertTrue(AppFileUtils.isFrameworkExists(app, storeName(), "2.1.0"))
        val source = AppFileUtils.getMiniAppSourceDir(app, storeName(), "2.1.0", "new_app")
        // The text matches what startStore packed, which shows that the password-protected archive
        // was opened.
        assertEquals("<html>new_app</html>", File(source, "service.html").readText())
        // The hand-over: the service is made and asked to load; with no engine yet it never
        // reports ready, so the state machine stays here.
        assertTrue(screen.finAppletContainer.loadHost().isBusy())
        assertTrue(logged("new_app load_service_start"))
    }

    @Test
    fun aDownloadedAppletOpensFromTheCacheAndAStartAgainIsHot() {
        val first = start("cached_app")
        waitForState(first.get(), "FinAppletServiceLoadState")
        // The first screen is fully ended, and the log is then cleared so only the second start's
        // lines are checked.
        first.pause().stop().destroy()
        ShadowLog.clear()

        // Cold start from the cache: nothing fetched again, the update check runs.
        val second = start("cached_app")
        waitForState(second.get(), "FinAppletServiceLoadState")
        // Still one request for the zip in total: the second start used the files from the first.
        assertEquals(1, requests("/files/cached_app.zip"))
        // Either spelling of the cache message is accepted.
        assertTrue(logged("load with cache") || logged("load whit cache"))
        assertTrue(logged("to FinAppletCheckUpdateState"))

        // The host starts the same applet again: the running screen takes it (a hot start).
        AppletProcessStarter.start(app, info("cached_app"))
        // The intent recorded by the starter is fed to the live controller, so the running screen
        // receives it as a new intent.
        second.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals("FinAppletHotStartState", stateOf(second.get()))
    }

    @Test
    fun anAppletTheStoreRefusesFailsAndTheStartsCallbackHearsThroughTheIpc() {
        // A one-slot array lets the callback, which runs on another thread, hand its text back to
        // the test.
        val error = arrayOfNulls<String>(1)
        // What the manager's start stores once the key check has passed, for the load's result.
        expectStartResult("refused_app", object : FinCallback<Any?> {
            override fun onSuccess(result: Any?) {}
            override fun onError(code: Int, message: String?) {
                error[0] = "$code $message"
            }
            override fun onProgress(status: Int, info: String?) {}
        })
        // The refusal comes once the loading page shows, from the load's thread: the store's one
        // worker is held by a request whose body comes later.
        Socket("127.0.0.1", URI(store.url).port).use { held ->
            held.getOutputStream().write("POST /held HTTP/1.1\r\nContent-Length: 2\r\n\r\n{".toByteArray())
            waitFor { requests("/held") == 1 }
            start("refused_app")
            waitFor { logged("onAppletLoadingStart") }
            // The second byte completes the body and frees the worker to answer the queued
            // request; leaving use closes the socket.
            held.getOutputStream().write("}".toByteArray())
        }

        // The screen enters the failure state.
        waitFor { error[0] != null && logged("to FinAppletFailureState") }
        // The code and message come from the store's 404 answer for the unknown id.
        assertEquals("404 applet not found: refused_app", error[0])
    }

    @Test
    fun theHostsCallsReachTheScreenThroughServerCallback() {
        val screen = start("front_app").get()
        waitForState(screen, "FinAppletServiceLoadState")
        // The client's applet API manager is the host side whose calls must reach the running
        // screen.
        val host = FinAppClient.appletApiManager

        assertEquals("front_app", host.getCurrentAppletId())
        host.moveTaskToFront("front_app")
        assertTrue(logged("onMoveTaskToFront"))
        // The title is the name the fixture serves: Demo followed by the id.
        assertEquals("Demo front_app", host.getAppletInfoFromRunning("front_app")!!.appTitle)
    }

    // ---- the program's calls ----

    private fun info(appId: String) = FinAppInfo().apply {
        this.appId = appId
        appType = "release"
        // The first configured store, so at least one store is assumed.
        finStoreConfig = FinAppClient.getFinAppConfig()!!.finStoreConfigs!![0]
    }

    /** Starts the screen as the manager does once the key check has passed. */
    private fun start(appId: String): ActivityController<FinAppHomeActivity> {
        // An activity another screen started earlier must not be taken for this one.
        while (shadowOf(app).nextStartedActivity != null) continue
        AppletProcessStarter.start(app, info(appId))
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    @Suppress("UNCHECKED_CAST")
    private fun expectStartResult(appId: String, callback: FinCallback<Any?>) {
        // A private map in FinAppManager keyed by appId; putting the callback there lets the
        // load's result reach it.
        val field = FinAppManager::class.java.getDeclaredField("appletCallbacks").apply { isAccessible = true }
        (field.get(FinAppClient.finAppManager) as MutableMap<String, FinCallback<*>?>)[appId] = callback
    }

    /**
     * The name AppletState gives to the current state of the screen's applet loader.
     */
    private fun stateOf(screen: FinAppHomeActivity) =
        AppletState.getName(screen.finAppletContainer.loadHost().appletLoader.getState())

    private fun waitForState(screen: FinAppHomeActivity, name: String) = try {
        waitFor { stateOf(screen) == name }
    } catch (e: IllegalStateException) {
        // Turns waitFor's timeout into an assertion failure that names the expected state and the
        // last one seen.
        throw AssertionError("expected $name, still ${stateOf(screen)}")
    }

    private fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            // check throws IllegalStateException when the deadline passes, which is exactly what
            // waitForState catches.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The main looper's clock moves with the wall clock, as on a device (the update check
            // waits 1.5 s).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The sleep gives background threads and the server time between checks, matching the
            // 20 ms the looper is advanced.
            Thread.sleep(20)
        }
    }

    /**
     * Counts the recorded requests whose path equals the given one exactly.
     */
    private fun requests(path: String) = store.server.requests().count { it.path == path }

    /**
     * Substring match against any message logged since the last clear.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    private fun storeName() = FinAppClient.getFinAppConfig()!!.finStoreConfigs!![0].storeName

    companion object {
        lateinit var store: StoreFixture

        /** The store: three applets and a framework; "refused_app" it does not know. */
        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Only these three ids get archives; refused_app has none, which is why the store
            // refuses it.
            store = StoreFixture("new_app", "cached_app", "front_app")
            // The framework is a plain zip, and framework.json points the store at it with version
            // 2.1.0 and sequence 1.
            File(store.dataDir, "fw.zip").writeBytes(plainZip(mapOf("framework.js" to "framework()")))
            File(store.dataDir, "framework.json").writeText("""{"version": "2.1.0", "sequence": 1, "file": "fw.zip"}""")
            for (appId in listOf("new_app", "cached_app", "front_app")) {
                // Each applet zip holds a source folder with service.html and an app.json
                // containing an empty object.
                File(store.dataDir, "$appId.zip").writeBytes(
                    passwordZip(appId, mapOf("source/service.html" to "<html>$appId</html>", "source/app.json" to "{}"))
                )
            }
            // Set only once the fixture has its URL, so the client started afterwards uses this
            // store.
            System.setProperty("smallapp.apiUrl", store.url)
        }

        /**
         * Lower-case hex MD5 padded to 32 digits; BigInteger(1, …) keeps the digest positive, and
         * the format restores any leading zeros.
         */
        private fun md5(b: ByteArray) = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(b)))

        private fun plainZip(entries: Map<String, String>): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { z ->
                entries.forEach { (n, c) -> z.putNextEntry(ZipEntry(n)); z.write(c.toByteArray()); z.closeEntry() }
            }
            return out.toByteArray()
        }

        /** An applet archive as the store serves it: a zip with the applet's password. */
        private fun passwordZip(appId: String, entries: Map<String, String>): ByteArray {
            // Only a fresh path is wanted: the empty temp file is deleted so that zip4j creates
            // the archive itself.
            val tmp = Files.createTempFile("zip", ".zip").toFile().also { it.delete() }
            // The password is the hex MD5 of the text miniprogram followed by the appId, for
            // example miniprogramnew_app for new_app.
            ZipFile(tmp, md5("miniprogram$appId".toByteArray()).toCharArray()).use { zip ->
                entries.forEach { (n, c) ->
                    zip.addStream(c.byteInputStream(), ZipParameters().apply {
                        // Each entry is encrypted with ZIP_STANDARD and stored under its given
                        // path.
                        isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD; fileNameInZip = n
                    })
                }
            }
            return tmp.readBytes()
        }
    }
}
